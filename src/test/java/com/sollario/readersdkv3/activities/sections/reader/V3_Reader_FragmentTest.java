/*
 * Drives the reader end to end from the splash screen against the test server. It covers the page
 * counter, the seek bar, the go-to-page dialog, sharing, the pages grid, search within the edition
 * and in the archive, and links in an edition reached from search. A Host launches and settles the
 * activities. The counter is read through page(), which settles first so that a page change made
 * in the background is already shown. A third test opens the reader directly, in landscape, with
 * an edition bundle that has no page count.
 */
package com.sollario.readersdkv3.activities.sections.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;

import com.sollario.infinity.InfinityApplication;
import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.V3_SplashScreen;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pdftron.PDF.PDFViewCtrl;
import stubs.server.PublisherServer;
import stubs.start.Host;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class V3_Reader_FragmentTest {
	private Host host = new Host();
	private Activity reader;

	/**
	 * Settles before reading, then answers the counter text as current page, slash, page count,
	 * such as "2/2".
	 */
	private String page() {
		host.settle(10000);
		return ((android.widget.TextView) reader.findViewById(R.id.reader_pagecount)).getText().toString();
	}

	/**
	 * Submitting the query, with the second argument true, runs the search at once instead of only
	 * filling the box.
	 */
	private void search(String term) {
		((SearchView) shadowOf(reader).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(term, true);
		host.settle(10000);
	}

	@Test
	public void readerOpensTheEditionAndMovesBySeekBarPageDialogPagesAndSearch() throws Exception {
		PublisherServer server = TestServer.start();
		host.start(new Intent(RuntimeEnvironment.getApplication(), V3_SplashScreen.class));
		host.settle(20000);
		((GridView) host.top().findViewById(R.id.grid)).performItemClick(null, 0, 0);
		host.settle(10000);
		// Position 0 of the cover grid has opened the reader, which is now the top activity and is
		// kept for every check below.
		reader = host.top();
		assertEquals("Daily News", reader.getActionBar().getTitle());
		assertEquals("1/2", page());

		SeekBar seek = (SeekBar) reader.findViewById(R.id.reader_seek);
		long t = SystemClock.uptimeMillis();
		// A press and release at the seek bar's rightmost pixel moves it to its maximum, so a
		// two-page edition lands on page 2.
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() - 1, 10, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, seek.getWidth() - 1, 10, 0));
		assertEquals("2/2", page());

		reader.findViewById(R.id.reader_pagecount).performClick();
		// Page 3 lies outside 1 to 2, so the dialog answers with a toast and stays usable, and the
		// same dialog then takes the valid page 2.
		Dialog goTo = ShadowDialog.getLatestDialog();
		((EditText) goTo.findViewById(R.id.et_page)).setText("3");
		goTo.findViewById(R.id.button_ok).performClick();
		assertEquals("Please enter a page number between 1 and 2", ShadowToast.getTextOfLatestToast());
		((EditText) goTo.findViewById(R.id.et_page)).setText("2");
		goTo.findViewById(R.id.button_ok).performClick();
		assertEquals("2/2", page());

		shadowOf(reader).clickMenuItem(R.id.action_share);
		host.settle(2000);
		// The share text arrives wrapped, as the intent extra inside the first intent the host
		// collected.
		Intent share = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Daily News Daily News, 10 December 2026 - http://edition.reader.example/launch.aspx?eid=dn-2026-12-10", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(reader).clickMenuItem(R.id.action_pages);
		host.settle(10000);
		assertEquals("Page 1\nPage 2\nPages\n", host.screenText());
		((GridView) host.top().findViewById(R.id.grid)).performItemClick(null, 0, 0);
		// Tapping the first tile of the pages grid jumps back to page 1.
		assertEquals("1/2", page());

		search("winter");
		assertTrue(host.screenText().contains("Daily News, 10 December 2026\nPage 2\n"));
		((ListView) host.top().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		assertEquals("2/2", page());
		// nothing on the library in this edition; the archive finds it in the one before
		search("library");
		assertTrue(host.screenText().contains("No results"));
		// The archive radio button runs the same search again over the other editions.
		host.top().findViewById(R.id.archive_rb).performClick();
		host.settle(10000);
		assertTrue(host.screenText().contains("Daily News, 9 December 2026\nPage 1\n"));
		// Counts the requests for the other edition's PDF before the tap, so the check below
		// proves that opening the archive result fetches it exactly once more.
		int fetched = Collections.frequency(server.requests, "/zip/dn-2026-12-09/edition.pdf");
		((ListView) host.top().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		host.settle(10000);
		assertEquals("Daily News, 9 December 2026", reader.getActionBar().getSubtitle());
		assertEquals(fetched + 1, Collections.frequency(server.requests, "/zip/dn-2026-12-09/edition.pdf"));
	}

	/** The application, with the edition that the last tapped link was in. */
	public static class LinkApp extends InfinityApplication {
		/**
		 * Stays null until a link is tapped, then holds the edition the reader passed with it.
		 */
		PS_Edition linked;

		/**
		 * Replaces the application's link handling and keeps only the edition, ignoring the URL
		 * and page, so the test can see which edition a tap acts for.
		 */
		@Override
		public void doLinkAction(Context context, String url, PS_Edition edition, int page) {
			linked = edition;
		}
	}

	@Test
	@Config(application = LinkApp.class)
	public void aLinkInAnEditionPickedFromTheSearchActsForThatEdition() throws Exception {
		TestServer.start();
		host.start(new Intent(RuntimeEnvironment.getApplication(), V3_SplashScreen.class));
		host.settle(20000);
		((GridView) host.top().findViewById(R.id.grid)).performItemClick(null, 1, 0);
		host.settle(10000);
		// Cover position 1 opened a different edition from the one the archive result belongs to,
		// so the recorded edition shows which of the two the link acts for.
		reader = host.top();
		search("winter");
		host.top().findViewById(R.id.archive_rb).performClick();
		host.settle(10000);
		((ListView) host.top().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
		assertEquals("2/2", page());

		// the mail link of page 2, at 10%, 70% from the top, 40% x 10%
		PDFViewCtrl view = (PDFViewCtrl) ((ViewGroup) reader.findViewById(R.id.pdf_container)).getChildAt(0);
		// The point 183.6, 198 is the centre of that box on a 612 by 792 point page: 30% of 612
		// across, and 198 is 25% of 792 counted up from the bottom, since PDF points start at the
		// bottom left.
		double[] p = view.convPagePtToScreenPt(183.6, 198, 2);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p[0], (float) p[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) p[0], (float) p[1], 0));
		host.settle(3000);
		// The edition handed over is the one reached through the search result, not the one first
		// opened from the grid.
		assertEquals("dn-2026-12-10", ((LinkApp) RuntimeEnvironment.getApplication()).linked.editionguid);
	}

	/**
	 * Without a page count the counter shows nothing after the slash. The landscape qualifier
	 * makes the reader open two pages at a time, so after the jump only the leading page number is
	 * checked.
	 */
	@Test
	@Config(qualifiers = "land")
	public void anEditionWithoutAPageCountOpensTwoUpAndGoesToAnEnteredPage() throws Exception {
		TestServer.start();
		Bundle edition = new Bundle();
		edition.putString("eGuid", "dn-2026-12-10");
		edition.putString("pubGuid", "daily-news");
		edition.putString("editionName", "Daily News, 10 December 2026");
		edition.putString("pubName", "Daily News");
		reader = host.start(new Intent(RuntimeEnvironment.getApplication(), V3_Reader_Activity.class).putExtra("readerBundle", edition));
		assertEquals("1/", page());

		reader.findViewById(R.id.reader_pagecount).performClick();
		Dialog goTo = ShadowDialog.getLatestDialog();
		((EditText) goTo.findViewById(R.id.et_page)).setText("2");
		goTo.findViewById(R.id.button_ok).performClick();
		assertTrue(page().startsWith("2"));
	}
}
