/*
 * Checks that when the application's readerViewId is emptied, tapping an edition on the start
 * screen opens it in the SDK's V3_Reader_Activity. It then checks that once the reader's download
 * menu action has saved the edition PDF, reopening the edition shows its pages without fetching
 * that PDF again. Host drives the launched activity and settles the UI. The stub PublisherServer
 * records each request path it serves.
 */
package com.sollario.infinity.components.viewmaker.minions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.sollario.infinity.InfinityApplication;
import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PublisherServer;
import stubs.start.Host;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class EventMinionFallbackTest {

	@Test
	public void withoutAReaderViewAnEditionOpensInTheSdkReaderAndOnceDownloadedFromItsFile() throws Exception {
		PublisherServer server = TestServer.start();
		Context ctx = RuntimeEnvironment.getApplication();
		Host host = new Host();
		// The app is started from its own launch intent, as if from the home screen.
		Activity main = host.start(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
		host.settle(30000);
		// The start screen is allowed to settle, and then its "Not now" prompt is dismissed before
		// any edition is tapped.
		host.click("Not now");
		host.settle(10000);
		((InfinityApplication) main.getApplication()).readerViewId = "";
		// readerViewId was emptied just above, so this tap takes the path with no reader view and
		// must land in the SDK reader.
		assertTrue(host.click("Daily News, 9 December 2026"));
		host.settle(10000);
		Activity reader = host.top();
		assertTrue(reader instanceof V3_Reader_Activity);
		assertEquals("Daily News, 9 December 2026", reader.getActionBar().getSubtitle());
		// The screen text opens with "1/2", meaning the first of two pages is shown.
		assertTrue(host.screenText().startsWith("1/2\n"));

		// R here is the reader SDK's resource class, so this is the reader's own download menu
		// item.
		shadowOf(reader).clickMenuItem(R.id.action_dledition);
		host.settle(10000);
		assertTrue(new File(ctx.getFilesDir(), "pdfs/daily-news/dn-2026-12-09/full.pdf").isFile());
		reader.finish();
		host.settle(2000);
		// The number of edition PDF fetches is taken before reopening; the last assertion needs it
		// unchanged, so the second open must read the saved file.
		int fetched = Collections.frequency(server.requests, "/zip/dn-2026-12-09/edition.pdf");
		assertTrue(host.click("Daily News, 9 December 2026"));
		host.settle(10000);
		assertTrue(host.screenText().startsWith("1/2\n"));
		assertEquals(fetched, Collections.frequency(server.requests, "/zip/dn-2026-12-09/edition.pdf"));
	}
}
