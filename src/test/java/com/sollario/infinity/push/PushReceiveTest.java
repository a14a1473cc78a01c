/*
 * Tests pushes arriving from GCM and ADM. The GCM helper only broadcasts and idles the main
 * looper, which is enough for its notification to be posted. The ADM helper also runs ADMService
 * by hand from the intent its receiver queued. Tests read the posted notification and the intent
 * saved in its content PendingIntent. assertOpenedAndTracked then creates MainActivity with that
 * intent and checks the tracking hit it records. setUp starts the test server and tracking before
 * every test so that hits are collected.
 */
package com.sollario.infinity.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.components.viewmaker.minions.TrackingSupport;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import testsupport.TestServer;

/** A push from GCM or ADM becomes a notification; tapping it opens MainActivity, which handles the push and tracks it. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {
	private InfinityApplication app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		app = (InfinityApplication) RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		TrackingSupport.setUp(app);
	}

	@Test
	public void gcmPushOpensMainActivityWithItsBundle_handledAndTrackedAsPushOpened() {
		// The id 42 becomes the notification id. The richpush value 7 travels in the tap intent's
		// pushNotification bundle.
		gcm(new Intent().putExtra("id", "42").putExtra("message", "Tonight's edition is out").putExtra("richpush", "7"));

		Notification n = notifications.getNotification(42);
		assertEquals("Tonight's edition is out", shadowOf(n).getContentText());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("7", tap.getBundleExtra("pushNotification").getString("richpush"));
		assertOpenedAndTracked(tap);
		// Creating MainActivity is expected to log, under the DevLog tag, a rich-push request
		// ending in pushid=7. Only the log line is checked.
		assertTrue(ShadowLog.getLogsForTag("DevLog").stream().anyMatch(l -> l.msg.endsWith("/API/get_rich_push.aspx?pushid=7")));
	}

	@Test
	public void admPushOpensMainActivityWithItsBundle_trackedAsPushOpened() {
		adm(new Intent().putExtra("id", "43").putExtra("message", "Kindle edition is out"));

		// The ADM notification is taken as the first posted one rather than looked up by id,
		// because ADM ids are hashed (see the next test).
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("Kindle edition is out", shadowOf(n).getContentText());
		Bundle push = push(n);
		assertEquals("43", push.getString("id"));
		assertOpenedAndTracked(shadowOf(n.contentIntent).getSavedIntent());
	}

	@Test
	public void eachNotificationOpensItsOwnPush() {
		gcm(new Intent().putExtra("id", "7").putExtra("message", "Seven").putExtra("richpush", "70"));
		gcm(new Intent().putExtra("id", "8").putExtra("message", "Eight"));
		// A GCM push without an id posts nothing, as the next test checks, so it adds no
		// notification here.
		gcm(new Intent().putExtra("message", "No id"));
		adm(new Intent().putExtra("id", "9").putExtra("message", "Nine"));
		adm(new Intent().putExtra("message", "No id"));

		assertEquals("70", push(notifications.getNotification(7)).getString("richpush"));
		assertEquals("8", push(notifications.getNotification(8)).getString("id"));
		// ADM's notification id is the hashCode of the id string. "9".hashCode() is 57, the
		// character code of '9', whereas the GCM ids 7 and 8 are used as they are.
		assertEquals("9", push(notifications.getNotification("9".hashCode())).getString("id"));
	}

	@Test
	public void deletedOrFailedMessagesAndPushesWithoutANumericIdShowNothing() {
		// Deleted and send-error message types post nothing even though they carry ids. So do a
		// non-numeric id and a missing id. Size 0 covers all four cases.
		gcm(new Intent().putExtra(GoogleCloudMessaging.EXTRA_MESSAGE_TYPE, GoogleCloudMessaging.MESSAGE_TYPE_DELETED).putExtra("id", "1"));
		gcm(new Intent().putExtra(GoogleCloudMessaging.EXTRA_MESSAGE_TYPE, GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR).putExtra("id", "2"));
		gcm(new Intent().putExtra("id", "breaking").putExtra("message", "Not a number"));
		gcm(new Intent().putExtra("message", "No id"));
		assertEquals(0, notifications.size());
	}

	/** GCM's broadcast of a message to the app. */
	private void gcm(Intent message) {
		// The message is sent with the RECEIVE action and the app's package as its category, as
		// GCM's broadcast arrives.
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** ADM's broadcast of a message to the app, whose receiver starts ADMService: run it as Android would. */
	private void adm(Intent message) {
		// Unlike GCM, the ADM broadcast is addressed by package, and its receiver queues a service
		// instead of posting.
		app.sendBroadcast(message.setAction(ADM.ACTION_RECEIVE).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf((Application) app).getNextStartedService();
		Robolectric.buildIntentService(ADMService.class, started).create().handleIntent();
	}

	/** The push that touching the notification hands to MainActivity. */
	private static Bundle push(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent().getBundleExtra("pushNotification");
	}

	private void assertOpenedAndTracked(Intent tap) {
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		List<Map<String, String>> hits = TrackingSupport.hits();
		// Hits are counted before MainActivity is created, so the hit from its creation is read at
		// index before. Only create() is driven, so the hit must come from the activity's
		// creation.
		int before = hits.size();
		Robolectric.buildActivity(MainActivity.class, tap).create();
		Map<String, String> hit = hits.get(before);
		assertEquals("Push", hit.get("&ec"));
		assertEquals("Opened", hit.get("&ea"));
		assertEquals("Daily News", hit.get("&el"));
	}
}
