/*
 * Drives the push-preference dialog that MainActivity.queryPushPreference shows, and checks each
 * answer against the app's stored registration id and the server's device map. Each test gets a
 * fresh dialog from pushDialog and clicks one of its buttons. It then waits on the registration
 * id, the latest toast or the server's request log, because those results arrive after the click
 * returns. The Amazon test changes app.mOperatingSystem and the Play-services test changes a
 * static availability flag. Both are set back afterwards so that later tests see the defaults.
 */
package com.sollario.infinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.push.ADMService;
import com.sollario.infinity.push.InfinityPushSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.PublisherServer;
import testsupport.TestServer;
import testsupport.Wait;

/** The push preference dialog's answers: registration with the publisher's push API (GCM or ADM), "no", unregistering. */
@RunWith(RobolectricTestRunner.class)
public class PushPreferenceTest {
	/**
	 * Holds the push devices the app registered, keyed by registration id, and the request paths
	 * it received; the tests read pushDevices and requests.
	 */
	private PublisherServer server;
	private InfinityApplication app;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		app = (InfinityApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// availabilityForTests is static, so the SERVICE_MISSING set by the Play-services test
		// would otherwise carry into every later test in the run.
		GooglePlayServicesUtil.availabilityForTests = ConnectionResult.SUCCESS;
	}

	@Test
	public void yesRegistersThroughGcmAndStoresTheIdTheServerIssues_unregisteringClearsIt() throws Exception {
		pushDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Wait.until hands back the first non-null value, so an empty id maps to null to keep
		// waiting until a registration id is stored.
		final String id = Wait.until(() -> InfinityPushSDK.getRegistrationId(app).isEmpty() ? null : InfinityPushSDK.getRegistrationId(app));

		// The server must hold the same token that GCM gives for the app's sender id, stored under
		// the id the app received.
		String token = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.sender_id));
		assertEquals(token, server.pushDevices.get(id));
		assertEquals(app.getString(R.string.successful_register), ShadowToast.getTextOfLatestToast());
		// The registration call reports the id with udid unknown and devicetype androidphone; the
		// lambda returns id only once that exact path appears in the log.
		Wait.until(() -> server.requests.contains("/API/push_register.aspx?token=" + id + "&udid=unknown&bundleid=com.sollario.infinity&devicetype=androidphone") ? id : null);

		// The wait below is the reverse of the earlier one: it ends once the stored id is empty
		// again.
		app.unregisterPush(app, null);
		Wait.until(() -> InfinityPushSDK.getRegistrationId(app).isEmpty() ? id : null);
		assertFalse(server.pushDevices.containsKey(id));
	}

	@Test
	public void onAnAmazonDeviceYesRegistersThroughAdm_unregisteringClearsIt() throws Exception {
		// Makes registration go through ADM rather than GCM; the finally block puts back the value
		// from R.string.ps_operating_system.
		app.mOperatingSystem = InfinityPushSDK.AMAZON;
		try {
			pushDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// On this path registration ends in ADMService being started, and it has to be run
			// here before the id can appear.
			runStartedAdmService();
			final String id = Wait.until(() -> InfinityPushSDK.getRegistrationId(app).isEmpty() ? null : InfinityPushSDK.getRegistrationId(app));
			assertTrue(server.pushDevices.get(id).startsWith("amzn1.adm-registration."));

			app.unregisterPush(app, null);
			// Unregistering also goes through ADMService, so it is run a second time.
			runStartedAdmService();
			Wait.until(() -> InfinityPushSDK.getRegistrationId(app).isEmpty() ? id : null);
			assertFalse(server.pushDevices.containsKey(id));
		} finally {
			app.mOperatingSystem = app.getString(R.string.ps_operating_system);
		}
	}

	@Test
	public void noIsSavedAsRefused() {
		pushDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work the click posted to the main looper before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(InfinityPushSDK.checkUserPreference(app));
		// getBoolean defaults to true here, so false proves the refusal was written under
		// USER_PREFERENCE in GCMPrefs.
		assertFalse(app.getSharedPreferences("GCMPrefs", 0).getBoolean(InfinityPushSDK.USER_PREFERENCE, true));
	}

	@Test
	public void withoutPlayServicesYesOffersThemAndRegistersNothing() {
		GooglePlayServicesUtil.availabilityForTests = ConnectionResult.SERVICE_MISSING;
		// Counted before the click so the last check can show that no device was added.
		int devices = server.pushDevices.size();
		AlertDialog dialog = pushDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.could_not_register), ShadowToast.getTextOfLatestToast());
		// A dialog other than the push dialog must now be the latest one showing: the one that
		// offers Play services.
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", InfinityPushSDK.getRegistrationId(app));
		assertEquals(devices, server.pushDevices.size());
	}

	@Test
	public void unregisteringAnIdTheServerDoesNotKnowKeepsIt() throws Exception {
		InfinityPushSDK.setRegistrationId(app, "unknown-device");
		app.unregisterPush(app, null);
		// Waits for the failure toast; the empty string is returned only to end the wait.
		Wait.until(() -> app.getString(R.string.could_not_unregister).equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
		assertEquals("unknown-device", InfinityPushSDK.getRegistrationId(app));
	}

	/** The dialog as the start shows it, on a MainActivity that has not shown it yet. */
	private AlertDialog pushDialog() {
		// setup takes the activity through its start-up lifecycle; each call builds a new
		// activity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.queryPushPreference();
		// queryPushPreference shows the dialog, so it is the latest one ShadowDialog recorded.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** ADM's broadcast reached ADMService's receiver, which started the service: run it as Android would. */
	private void runStartedAdmService() {
		// Lets the main looper's pending work run, so that the service start is recorded before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf((Application) app).getNextStartedService();
		assertNotNull(started);
		assertEquals(ADMService.class.getName(), started.getComponent().getClassName());
		// Robolectric records started services but does not run them; handleIntent runs
		// ADMService's work on this thread.
		Robolectric.buildIntentService(ADMService.class, started).create().handleIntent();
	}
}
