/*
 * Checks the download manager's records. A page whose file could not be written is not listed, and
 * removing everything clears a paused edition and tells the registered database listeners once.
 */
package com.sollario.readersdkv3.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pdftron.PDF.PDFDoc;

@RunWith(RobolectricTestRunner.class)
public class PS_DownloadManagerTest {
	private final V3_Application app = (V3_Application) RuntimeEnvironment.getApplication();
	private final PS_DownloadManager manager = app.getDownloadManager();
	private final PS_EditionDataSource store = manager.getEditionDataSource();

	@Test
	public void aPageThatCouldNotBeSavedIsNotListed() throws Exception {
		// a folder stands where page 2's file goes, so the page cannot be written
		assertTrue(new File(app.getPagePath(app, "dn-2026-12-10", 2)).mkdirs());
		// The page id passed is the guid, an underscore and the page number, the same key looked
		// up below.
		manager.savePage(new PDFDoc().pageCreate(), "dn-2026-12-10_2", "dn-2026-12-10", "daily-news", 2,
				"Daily News, 10 December 2026", "2026-12-10", "Daily News");
		assertNull(store.getPage("dn-2026-12-10_2"));
	}

	@Test
	public void removingAllLeavesNothingToDownloadAndTellsTheListeners() {
		store.createEdition("dn-2026-12-10", "daily-news", 2, "Daily News, 10 December 2026", "2026-12-10", "Daily News");
		// Pausing leaves an edition waiting to download, so removeAll has something to clear.
		manager.pauseEdition("dn-2026-12-10");
		int[] told = {0};
		manager.addDbListener("test", new V3_Listeners.GenericListener() {
			public void finished() {
				told[0]++;
			}

			public void cancelled() {
			}
		});
		manager.removeAll();
		assertNull(manager.getEditionToDownload("dn-2026-12-10"));
		// finished() was called exactly once; cancelled() does nothing here.
		assertEquals(1, told[0]);
	}
}
