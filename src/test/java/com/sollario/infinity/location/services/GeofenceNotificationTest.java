/*
 * Drives geofence transitions through GeoFenceReceiver and NotificationIntentService, then checks
 * the posted notifications by id and the pushes kept by PushSaveLoad. setUp starts the test
 * server, takes the shadow of the notification manager, and copies the fence list from the server
 * into the private file geofencejson.txt, so each test starts from a saved list. transition
 * broadcasts the event, idles the main looper so the receiver runs, checks that the receiver
 * queued NotificationIntentService, and runs that service with the queued intent. The last test
 * parses the saved list directly.
 */
package com.sollario.infinity.location.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sollario.infinity.location.geofencing.GeoFenceParser;
import com.sollario.infinity.location.models.PS_GeoFence;
import com.sollario.infinity.utils.PushSaveLoad;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import testsupport.TestServer;

/** A geofence transition from the location service becomes the fence's notification, kept for the inbox. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceNotificationTest {
	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		// The server is started first because the fence list below is fetched over HTTP.
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The fence list, downloaded from MainActivity's geofenceURL and saved as its setupGeofences would do
		try (InputStream in = new URL("http://android.publisher.example/location_test.txt").openStream();
				OutputStream out = app.openFileOutput("geofencejson.txt", Context.MODE_PRIVATE)) {
			// transferTo copies the whole stream. Both streams close when the try ends, and a
			// failed fetch fails setUp and so every test.
			in.transferTo(out);
		}
	}

	@Test
	public void enteringAFenceShowsItsEntryPushAndKeepsItForTheInbox() throws Exception {
		// Entering fence 1 is expected to post notification id 1 but save a push whose
		// NotificationID is 101, so the notification id and the push's own id differ.
		transition(Geofence.GEOFENCE_TRANSITION_ENTER, "1");

		Notification n = notifications.getNotification(1);
		assertEquals("Welcome to Daily News", shadowOf(n).getContentTitle());
		assertEquals("Today's edition is free while you visit.", shadowOf(n).getContentText());
		JSONObject push = PushSaveLoad.readPushFile(app).get(0).getJSONObject("Push");
		assertEquals("101", push.getString("NotificationID"));
		assertEquals("http://localhost:8765/inbox/visit.html", push.getJSONObject("Content").getString("Value"));
	}

	@Test
	public void eachFenceOfATransitionIsLookedUp_aFenceWithoutThatPushOrUnknownPostsNothing() throws Exception {
		// This is an exit from fences 1, 2 and 99. Only fence 1 posts: fence 2 has no exit push
		// (its exitPush is null in the parser test below) and 99 is not in the list. That leaves
		// one notification and one saved push, with id 102.
		transition(Geofence.GEOFENCE_TRANSITION_EXIT, "1,2,99");

		assertEquals("Thanks for visiting", shadowOf(notifications.getNotification(1)).getContentTitle());
		assertEquals(1, notifications.size());
		ArrayList<JSONObject> inbox = PushSaveLoad.readPushFile(app);
		assertEquals(1, inbox.size());
		assertEquals("102", inbox.get(0).getJSONObject("Push").getString("NotificationID"));
	}

	@Test
	public void errorsAndOtherTransitionsStartNothing() {
		// One event carries only an error code. The other has transition 4, a value other than the
		// enter and exit constants used above. Neither may start a service.
		app.sendBroadcast(new Intent(app, GeoFenceReceiver.class).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
		app.sendBroadcast(new Intent(app, GeoFenceReceiver.class).putExtra(GeofencingEvent.EXTRA_TRANSITION, 4)
				.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[] {"1"}));
		// Idling the main looper delivers both broadcasts before the check that no service was
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void theListKeepsOnlyFencesWithAPushThatHasContent() throws Exception {
		// The saved file is read back as UTF-8 and parsed directly, without going through the
		// receiver.
		String list = new String(app.openFileInput("geofencejson.txt").readAllBytes(), "UTF-8");
		ArrayList<PS_GeoFence> fences = new GeoFenceParser().parse(list);
		// The second of the two kept fences is fence 2, kept although its exit push is null, so a
		// single push with content is enough to keep a fence.
		assertEquals(2, fences.size());
		assertEquals("2", fences.get(1).locationID);
		assertNull(fences.get(1).exitPush);
		// Input that is not a fence list, such as an HTML tag, gives an empty list instead of an
		// exception.
		assertEquals(0, new GeoFenceParser().parse("<html>").size());
	}

	/** The location service's intent to GeoFenceReceiver, which starts NotificationIntentService: run it as Android would. */
	private void transition(int transition, String ids) {
		// ids is split on commas, so "1,2,99" becomes three fence ids in the GEOFENCE_IDS extra.
		app.sendBroadcast(new Intent(app, GeoFenceReceiver.class).putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
				.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, ids.split(",")));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric records started services without running them, so the service is built with
		// the queued intent and handleIntent runs synchronously.
		Robolectric.buildIntentService(NotificationIntentService.class, started).create().handleIntent();
	}
}
