/*
 * Robolectric tests of the edition store from the application's download manager. One walks an
 * edition through its download states, and a page row through create, read and delete. The other
 * deletes an edition with files on disk and tries an edition with a null fourth argument.
 */
package com.sollario.readersdkv3.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PS_EditionDataSourceTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final PS_EditionDataSource store = ((V3_Application) ctx).getDownloadManager().getEditionDataSource();
	private final String guid = "dn-2026-12-10";

	private PS_EditionModel create() {
		return store.createEdition(guid, "daily-news", 2, "Daily News, 10 December 2026", "2026-12-10", "Daily News");
	}

	@Test
	public void anEditionIsQueuedDownloadedPausedAndFinishedAndOnlyFinishedOnesAreDownloads() {
		PS_EditionModel edition = create();
		// State codes pinned here: 0 after createEdition, 2 after startDownload, 1 after
		// pauseDownload and 4 after notifyDownloadFinished; progress starts at -1.
		assertEquals(0, edition.download_state);
		assertEquals(-1, edition.downloadProgress);
		store.startDownload(guid);
		store.setDownloadProgress(guid, 40);
		store.setLastModifiedDate(guid, "Wed, 09 Dec 2026 10:00:00 GMT");
		// The calls above take only the guid, so the edition is read again to see their effect.
		edition = store.getEdition(guid);
		assertEquals(2, edition.download_state);
		assertEquals(40, edition.downloadProgress);
		assertEquals("Wed, 09 Dec 2026 10:00:00 GMT", edition.lastModified);
		store.pauseDownload(guid);
		assertEquals(1, store.getEdition(guid).download_state);
		// getEditions(true) lists only finished editions: the paused one is missing there but
		// present in the unfiltered list.
		assertTrue(store.getEditions(true).isEmpty());
		assertEquals(1, store.getEditions().size());
		store.notifyDownloadFinished(guid);
		assertEquals(4, store.getEditions(true).getByIndex(0).download_state);

		store.createPage(guid + "_2", guid, "daily-news", 2, "Daily News, 10 December 2026", "2026-12-10", "Daily News");
		assertEquals(2, store.getPage(guid + "_2").page);
		store.deletePage(guid + "_2");
		assertTrue(store.getAllPages().isEmpty());
	}

	@Test
	public void deletingAnEditionFreesItsFolderAndWhatIsMissingOrIncompleteIsNotStored() throws Exception {
		// Makes AsyncTask work run on the calling thread, so anything deleteEdition hands to an
		// AsyncTask is done before the checks.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		create();
		File folder = new File(ctx.getFilesDir(), "pdfs/daily-news/" + guid);
		folder.mkdirs();
		assertTrue(new File(folder, "full.pdf").createNewFile());
		assertTrue(new File(folder, "0cc175b9c0f1b6a831c399e269772661").createNewFile()); // a page the app's downloader unzipped
		store.deleteEdition(guid);
		// Runs what was posted to the main looper before the row and folder are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(store.getEdition(guid));
		assertFalse(folder.exists());

		// With a null fourth argument createEdition returns null, and no page row for that guid
		// appears either.
		assertNull(store.createEdition("dn-2026-12-09", "daily-news", 2, null, "2026-12-09", "Daily News"));
		assertNull(store.getPage("dn-2026-12-09_1"));
	}
}
