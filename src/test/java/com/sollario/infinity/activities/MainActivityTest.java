/*
 * Starts MainActivity from the launcher intent against the local publisher server and checks what
 * each start shows: the root template, the data capture form, the push question and the
 * no-connection dialog. start() builds a new Host and settles it, so later starts in the same test
 * see the preferences that earlier starts saved. assertShows searches a screen's rendered text and
 * puts that text in the failure message.
 */
package com.sollario.infinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.PublisherServer;
import stubs.start.Host;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Host host;

	/** The app started from its launcher, as the device does, run until its screen settles. */
	private Activity start() {
		// A fresh Host on each start, so top() and screenText() see only this launch's activities.
		host = new Host();
		Activity main = host.start(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
		host.settle(30000);
		return main;
	}

	private void assertShows(String text, Activity screen) {
		String shown = host.screenText(screen);
		assertTrue(text + " not in:\n" + shown, shown.contains(text));
	}

	@Test
	public void startShowsRootTemplateThenDataCaptureOnceAndPushQuestionUntilAnswered() throws Exception {
		PublisherServer server = TestServer.start();
		String pushQuestion = ctx.getString(R.string.str_push_preference);

		// First start: the root template (its editions list and buttons), the data capture form over it
		Activity main = start();
		assertTrue(main instanceof MainActivity);
		assertShows("Daily News, 10 December 2026", main);
		assertShows("Inbox", main);
		// On the first start the data capture form is the topmost screen, over MainActivity.
		assertShows("Stay informed", host.top());
		assertTrue(host.click("Not now"));
		host.settle(10000);
		assertEquals(main, host.top());
		// Dismissing the form leaves MainActivity on top, and the push question is shown on it.
		assertShows(pushQuestion, main);
		assertTrue("images prefetched", server.requests.contains("/API/get_image.aspx?eid=wr-2026-12-07"));
		// The first launch is finished and settled before the next start, so the two launches do
		// not overlap.
		main.finish();
		host.settle(1000);

		// Later start, the push question never answered: no data capture, the question again
		main = start();
		assertEquals(main, host.top());
		assertShows("Daily News, 9 December 2026", main);
		assertShows(pushQuestion, main);
		// Answering no means the question is not asked on the third start.
		assertTrue(host.click(ctx.getString(R.string.str_no)));
		main.finish();
		host.settle(1000);

		// Once answered, neither; an edition row opens the reader template the project names, else the SDK's reader
		main = start();
		assertEquals(main, host.top());
		assertFalse(host.screenText().contains(pushQuestion));
		InfinityApplication app = (InfinityApplication) main.getApplication();
		assertTrue(host.click("Daily News, 9 December 2026"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent reader = shadowOf(main).getNextStartedActivity();
		assertEquals(InfinityReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("dn-2026-12-09", reader.getBundleExtra("readerBundle").getString("EDITIONGUID"));
		// With readerViewId empty, the same row opens the SDK's V3_Reader_Activity instead of
		// InfinityReaderActivity.
		app.readerViewId = "";
		assertTrue(host.click("Daily News, 9 December 2026"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(V3_Reader_Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dataCaptureUrlOfAnotherPageGoesOnToThePushQuestion_anHttpsSubProjectIsShown() throws Exception {
		TestServer.start();
		InfinityApplication app = (InfinityApplication) ctx;
		// MainActivity is built directly, without the launcher, so doPostSplashscreen can be
		// called with a dataCaptureUrl chosen by the test.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A data capture URL that is not the sub project page skips the form, so the next step is
		// the push question dialog.
		app.dataCaptureUrl = "http://localhost:8765/newsletter.html";
		main.doPostSplashscreen();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(question.isShowing());
		assertEquals(ctx.getString(R.string.str_push_preference), shadowOf(question).getMessage());

		// With showDataCapture false and an https sub project URL, the start shows the data
		// capture form and sets shownDataCapture.
		app.getSharedPreferences("appSettings", 0).edit().putBoolean("showDataCapture", false).commit();
		app.dataCaptureUrl = "https://localhost:8765/API/get_sub_project.aspx?viewid=datacapture";
		main.doPostSplashscreen();
		assertTrue(main.shownDataCapture);
	}

	@Test
	public void withoutServerShowsNoConnectionDialogAndLaterEnds() throws Exception {
		// With no server and nothing cached, the start shows the no-connection dialog, and
		// choosing "later" finishes MainActivity.
		TestServer.stop();
		Activity main = start();
		assertEquals(main, host.top());
		assertShows(ctx.getString(R.string.startup_without_intenet_nor_cache), main);
		assertTrue(host.click(ctx.getString(R.string.dialogs_buttons_noConnection_later)));
		assertTrue(main.isFinishing());
	}
}
