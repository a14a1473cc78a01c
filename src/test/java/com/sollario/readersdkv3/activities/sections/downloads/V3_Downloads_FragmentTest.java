/*
 * Tests the downloads flow end to end. The splash screen loads, the first edition opens in the
 * reader, and its first page and then the whole edition are saved from the menu. The edition's
 * AsyncTask is held back by swapping the executor, so Downloads is first seen empty and only then
 * is the held task run. The test opens the saved edition and the saved page, and then deletes the
 * checked edition through the contextual action bar and its dialog.
 */
package com.sollario.readersdkv3.activities.sections.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.V3_SplashScreen;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.PublisherServer;
import stubs.start.Host;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class V3_Downloads_FragmentTest {

	@Test
	public void downloadsShowTheDownloadListTheEditionAndPageOpenThemAndDeleteFreesTheEdition() throws Exception {
		PublisherServer server = TestServer.start();
		Host host = new Host();
		host.start(new Intent(RuntimeEnvironment.getApplication(), V3_SplashScreen.class));
		host.settle(20000);
		Activity tabs = host.top();
		((GridView) tabs.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		host.settle(10000);
		Activity reader = host.top();
		shadowOf(reader).clickMenuItem(R.id.action_dlpage);
		List<Runnable> download = new ArrayList<Runnable>(); // the edition's download waits until Downloads shows
		// While this override is in place, any AsyncTask started by the next click is stored in
		// the list instead of running.
		ShadowPausedAsyncTask.overrideExecutor(download::add);
		shadowOf(reader).clickMenuItem(R.id.action_dledition);
		// The real executor is restored right after the click, so tasks started later run as
		// usual.
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		reader.finish();
		((ListView) tabs.findViewById(R.id.left_drawer)).performItemClick(null, 2, 0);
		host.settle(10000);
		assertTrue(host.screenText().startsWith("Daily News, 10 December 2026\nSAVED EDITIONS\nSAVED PAGES\nNo Saved Editions"));
		// Running the held tasks now lets the edition download finish while Downloads is on
		// screen.
		download.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		host.settle(10000);
		assertEquals("SAVED EDITIONS\nSAVED PAGES\nDaily News, 10 December 2026\n2 Pages\nDaily News, 10 December 2026\nPage 1\nDownloads\n", host.screenText());
		File folder = new File(tabs.getFilesDir(), "pdfs/daily-news/dn-2026-12-10");
		assertTrue(new File(folder, "full.pdf").isFile());

		// a tapped edition opens from its file, a tapped page alone
		V3_Downloads_Fragment downloads = (V3_Downloads_Fragment) ((FragmentActivity) tabs).getSupportFragmentManager().findFragmentByTag("downloads_tab");
		ListView editions = downloads._tabs.get(0).getListView();
		// This counts edition PDF requests before the taps. The same count afterwards shows that
		// the saved edition opened without fetching the PDF again.
		int fetched = Collections.frequency(server.requests, "/zip/dn-2026-12-10/edition.pdf");
		// a reader gone at once (turned, say) leaves nothing behind that runs later
		editions.performItemClick(null, 0, 0);
		// The reader started by the tap is built from its intent and taken straight through setup,
		// pause, stop and destroy. A second of main-looper time then passes so any work it left
		// queued would run.
		Robolectric.buildActivity(V3_Reader_Activity.class, shadowOf(tabs).getNextStartedActivityForResult().intent).setup().pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		editions.performItemClick(null, 0, 0);
		host.settle(10000);
		// The reader opened from the saved file shows "1/2" as its first screen text.
		assertTrue(host.screenText().startsWith("1/2\n"));
		assertEquals(fetched, Collections.frequency(server.requests, "/zip/dn-2026-12-10/edition.pdf"));
		host.top().finish();
		// The second tab lists saved pages, and opening one should show "Page 1".
		downloads._tabs.get(1).getListView().performItemClick(null, 0, 0);
		host.settle(10000);
		assertTrue(host.screenText().startsWith("Page 1\n"));
		host.top().finish();
		host.settle(5000);

		// Checking the row brings up the contextual action bar, whose delete button is found
		// through the window's decor view.
		editions.setItemChecked(0, true);
		tabs.getWindow().getDecorView().findViewById(R.id.cab_deleteSaved).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(5000);
		assertTrue(host.screenText().contains("No Saved Editions"));
		// Deleting the edition removes its whole folder, not only full.pdf.
		assertFalse(folder.exists());
	}
}
