/*
 * Tests edition downloads through the app's download manager against the publisher test server.
 * Cases cover a full download followed by offline reading, listing and removing downloads, queue
 * order and failures, resuming a cut-off download, and cancelling during the thumbnails or during
 * the zip. Each test builds its own ReaderHost and checks the server's request log, download_state
 * in the download table, and the files under pdfs. downloadUntilThumbnails starts a download and
 * waits through Wait.until, so the cancel tests act while that download is still under way.
 */
package com.sollario.infinity.reader.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.GridView;

import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.reader.ReaderHost;
import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.readersdkv3.core.PS_NotificationHelper;
import com.sollario.readersdkv3.download.PS_DownloadManager;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.PublisherServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class EditionDownloadTest {

	@Test
	public void downloadsAnEditionAndReadsItOffline() throws Exception {
		ReaderHost host = new ReaderHost();
		host.openEditions("dn-2026-12-09", "daily-news");
		// Requests are counted before the press so that only those made by this download are
		// searched.
		int from = host.server.requests.size();
		host.press("editionDownload_0"); // 10 December: the download action
		// The zip is requested with the edition id and the version, app and platform parameters.
		// The exact query is compared.
		assertTrue(host.server.requests.subList(from, host.server.requests.size()).contains("/API/get_edition_zip.aspx?eid=dn-2026-12-10&versionid=1.0&appid=1001&platformid=3"));
		assertEquals(4, host.download("dn-2026-12-10").download_state);
		assertEquals("Done", host.text("editionDownload_0"));
		// Row 0 shows "Done" and a full progress bar, so the list reflects the finished download.
		assertEquals(100, ((ProgressBarTextView) host.view("editionProgress_0")).progressBar.getProgress());
		// Six page PDFs are saved for an edition that the reader shows as five groups. They are
		// named by the MD5 of their URLs, as in ReaderTest.
		for (int n = 1; n <= 6; n++) {
			String pdf = PublisherServer.ROOT + "/pages/dn-2026-12-10/" + n + ".pdf";
			assertTrue(new File(host.app.getFilesDir(), "pdfs/daily-news/dn-2026-12-10/" + StaticUtils.makeMd5(pdf)).isFile());
		}

		host.goOffline();
		// The request count taken while offline must not change as the edition opens, which shows
		// that the reader uses only stored files.
		int asked = host.server.requests.size();
		host.press("editionRead_0");
		ReaderFragment reader = host.reader();
		assertEquals(5, reader.pageGroups.size());
		assertEquals(1, ReaderHost.shownPdf(host.top().getWindow().getDecorView()).getDoc().getPageCount());
		assertEquals(asked, host.server.requests.size());

		host.menu("Pages"); // no reader menu offline: the default menu's item opens the pages grid
		((GridView) host.top().findViewById(com.sollario.readersdkv3.R.id.grid)).performItemClick(null, 1, 0);
		// Item 1 of the pages grid goes to the second page group, index 1.
		host.settle(20000);
		assertEquals(1, reader.horizontalPageNumber);
	}

	@Test
	public void downloadsAreListedAndRemoved() throws Exception {
		ReaderHost host = new ReaderHost();
		PS_EditionDataSource editions = host.app.getDownloadManager().getEditionDataSource();
		// A download row is created and marked finished without fetching anything, so the list
		// shows it at downloadName_0.
		editions.createEdition("dn-2026-12-10", "daily-news", 6, "Daily News, 10 December 2026", "2026-12-10", "Daily News");
		editions.notifyDownloadFinished("dn-2026-12-10");
		host.openEditions("dn-2026-12-09", "daily-news");
		assertEquals("Daily News, 10 December 2026", host.text("downloadName_0"));

		host.press("downloadRemove_0");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(5000);
		// Once the dialog's positive button confirms removal, the row is gone and download returns
		// null.
		assertNull(host.download("dn-2026-12-10"));
	}

	/** Queued editions download one at a time in order; one that fails or has no pages is paused and the next goes on. */
	@Test
	public void queueDownloadsInOrderAndPausesAFailure() throws Exception {
		ReaderHost host = new ReaderHost();
		host.openEditions("dn-2026-12-09", "daily-news");
		int from = host.server.requests.size();
		host.app.getDownloadManager().downloadEdition(edition("dn-2026-12-11", "Daily News, 11 December 2026"), host.top()); // no such edition
		host.app.getDownloadManager().downloadEdition(edition("dn-2026-12-08", "Daily News, 8 December 2026"), host.top()); // no pages
		// The two list rows queue the newer and older real editions behind the two made-up ones
		// above.
		host.view("editionDownload_0").performClick();
		host.view("editionDownload_1").performClick();
		// The states are read before any settling. The first queued edition is at state 2, and
		// both list editions are still at 0.
		assertEquals(2, host.download("dn-2026-12-11").download_state);
		assertEquals(0, host.download("dn-2026-12-10").download_state);
		assertEquals(0, host.download("dn-2026-12-09").download_state);

		host.settle(30000);
		List<String> asked = new ArrayList<String>(host.server.requests.subList(from, host.server.requests.size()));
		// After settling, both made-up editions end at state 1 and both real ones at 4. Each zip
		// is requested exactly once, the newer before the older, which matches the queue order.
		assertEquals(1, host.download("dn-2026-12-11").download_state);
		assertEquals(1, host.download("dn-2026-12-08").download_state);
		assertEquals(4, host.download("dn-2026-12-10").download_state);
		assertEquals(4, host.download("dn-2026-12-09").download_state);
		String zip10 = "/API/get_edition_zip.aspx?eid=dn-2026-12-10&versionid=1.0&appid=1001&platformid=3";
		String zip09 = "/API/get_edition_zip.aspx?eid=dn-2026-12-09&versionid=1.0&appid=1001&platformid=3";
		assertEquals(1, Collections.frequency(asked, zip10));
		assertEquals(1, Collections.frequency(asked, zip09));
		assertTrue(asked.indexOf(zip10) < asked.indexOf(zip09));
	}

	/** A download cut off (still "downloading" in the table) resumes at the next start once the user agrees. */
	@Test
	public void cutOffDownloadResumesAfterTheDialog() throws Exception {
		ReaderHost host = new ReaderHost();
		PS_EditionDataSource editions = host.app.getDownloadManager().getEditionDataSource();
		editions.createEdition("wr-2026-12-07", "weekly-review", 3, "Weekly Review, 7 December 2026", "2026-12-07", "Weekly Review");
		// The row is put in its downloading state and nothing runs it, which leaves the state that
		// tryResumeDownloads finds.
		editions.startDownload("wr-2026-12-07");
		host.openEditions("wr-2026-12-07", "weekly-review");

		new InfinityDownloadManager(host.app, new PS_NotificationHelper(host.app)).tryResumeDownloads(host.top()); // as at the next start
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(20000);
		// Confirming the dialog resumes the download, and after settling it completes at state 4.
		assertEquals(4, host.download("wr-2026-12-07").download_state);
	}

	/** An edition cancelled while its thumbnails download fetches no zip, and the download manager is free again. */
	@Test
	public void cancelWhileThumbnailsDownloadStopsTheDownload() throws Exception {
		ReaderHost host = new ReaderHost();
		// from is the request count before the download started, so the check below covers the
		// thumbnail requests and everything after them.
		int from = downloadUntilThumbnails(host);
		host.app.getDownloadManager().cancelDownload("dn-2026-12-10");
		host.settle(20000);
		assertFalse(new ArrayList<String>(host.server.requests).stream().skip(from)
				.anyMatch("/API/get_edition_zip.aspx?eid=dn-2026-12-10&versionid=1.0&appid=1001&platformid=3"::equals));
		assertFalse(host.app.getDownloadManager().downloadInProgress());
	}

	/** An edition cancelled while its zip downloads frees the download manager for the next one. */
	@Test
	public void cancelWhileTheZipDownloadsFreesTheDownloadManager() throws Exception {
		ReaderHost host = new ReaderHost();
		downloadUntilThumbnails(host);
		// The executor drops every task it is given, so AsyncTasks started from now on never run.
		ShadowPausedAsyncTask.overrideExecutor(held -> { }); // the zip download, once asked for, stays under way
		// The private downloader field of PS_DownloadManager is read by reflection to reach the
		// current InfinityEditionDownloader.
		Field current = PS_DownloadManager.class.getDeclaredField("downloader");
		current.setAccessible(true);
		InfinityEditionDownloader downloader = (InfinityEditionDownloader) current.get(host.app.getDownloadManager());
		// Waits until the downloader's zipDownloader is set, the point the test treats as the zip
		// download under way.
		Wait.until(() -> downloader.zipDownloader);
		host.app.getDownloadManager().cancelDownload("dn-2026-12-10");
		// The check follows cancelDownload without settling, so the cancel itself must free the
		// manager.
		assertFalse(host.app.getDownloadManager().downloadInProgress());
	}

	// starts the download of 10 December and waits for its thumbnails; gives the count of requests before it
	private static int downloadUntilThumbnails(ReaderHost host) throws Exception {
		host.openEditions("dn-2026-12-09", "daily-news");
		int from = host.server.requests.size();
		host.view("editionDownload_0").performClick();
		// Waits until a .png under the edition's pages path is requested after from, which the
		// test takes as the thumbnails downloading.
		Wait.until(() -> new ArrayList<String>(host.server.requests).stream().skip(from)
				.filter(r -> r.startsWith("/pages/dn-2026-12-10/") && r.endsWith(".png")).findFirst().orElse(null));
		return from;
	}

	/**
	 * Builds a one-page edition record in the daily-news publication. Its date is the id without
	 * its three-character prefix, so "dn-" is dropped.
	 */
	private static PS_Edition edition(String eid, String name) {
		PS_Edition e = new PS_Edition();
		e.editionguid = eid;
		e.pubguid = "daily-news";
		e.pubName = "Daily News";
		e.name = name;
		e.date = eid.substring(3);
		e.pages = "1";
		return e;
	}
}
