package com.sollario.infinity.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sollario.infinity.R;
import com.sollario.infinity.reader.ReaderHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderFragmentTest {

	/** The page index is kept in single-page sections, whichever mode it was read in, and reopens in the same or the other mode. */
	@Test
	public void savedPageReopensInEitherPageMode() throws Exception {
		ReaderHost host = new ReaderHost();
		host.openReader("dn-2026-12-10");
		host.press("rightButton");
		host.press("rightButton"); // section 2
		// Finishing stores the position, and the next open restores the third page.
		host.top().finish();
		host.openReader("dn-2026-12-10");
		assertEquals("Page 3 of 5", host.text("pageLabel"));
		host.press("coverButton"); // a jump is remembered too
		host.top().finish();
		host.openReader("dn-2026-12-10");
		assertEquals("Page 1 of 5", host.text("pageLabel"));
		host.press("rightButton");
		host.press("rightButton");
		host.top().finish();

		// In landscape the reader is double-paged; the single-page index 2 stored above opens the
		// spread of pages 2 and 3.
		RuntimeEnvironment.setQualifiers("+land");
		ReaderFragment reader = host.openReader("dn-2026-12-10");
		assertTrue(reader.isDoublePaged);
		assertEquals("Page 2 - 3 of 5", host.text("pageLabel"));
		host.press("rightButton"); // spread 2: sections 3 and 4
		// The index stored from a spread is that of its first section, still counted in single
		// pages.
		assertEquals(3, (int) host.app.pageIndex.get("daily-news.dn-2026-12-10"));
		host.top().finish();
		host.openReader("dn-2026-12-10");
		assertEquals("Page 4 - 5 of 5", host.text("pageLabel"));
	}

	/** An edition read before, but not in the downloads, opens offline from its cached pages with its progress bar hidden. */
	@Test
	public void readNotDownloadedEditionOpensOffline() throws Exception {
		ReaderHost host = new ReaderHost();
		host.openReader("dn-2026-12-09");
		host.top().finish();
		host.settle(5000);
		// Only the row is deleted; the pages read before stay cached, and the offline open below
		// relies on them.
		host.app.getDownloadManager().getEditionDataSource().deleteEdition("dn-2026-12-09", false);
		host.goOffline();
		host.openReader("dn-2026-12-09");
		assertEquals("Page 1 of 3", host.text("pageLabel"));
		// Nothing is downloading, so the progress bar is gone instead of left showing.
		assertEquals(View.GONE, host.top().findViewById(R.id.readerFragment_progressBar).getVisibility());
	}
}
