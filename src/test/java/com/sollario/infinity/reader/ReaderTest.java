/*
 * Tests the digital edition reader end to end on the test publisher's editions, with each test
 * building its own ReaderHost. The tests open editions from the list or directly, page through
 * sections, spreads and thumbnails, tap links on a page, use the reader menu and the tweet button,
 * search this edition and the archive, and check that access rules decide whether the reader
 * opens. Intents for browsing, sharing and tweeting are read from host.outside, where the last
 * entry is the latest.
 */
package com.sollario.infinity.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.InfinityReaderSearchActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.components.objectified.PurchaseOptions;
import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pdftron.PDF.PDFViewCtrl;
import stubs.server.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	@Test
	public void opensAnEditionFromTheEditionsList() throws Exception {
		ReaderHost host = new ReaderHost();
		host.openEditions("dn-2026-12-10", "daily-news");
		host.press("editionRead_1"); // Daily News, 9 December 2026: loadDigitalEdition

		// pageGroups has three entries, yet four page PDFs are fetched below, so the label counts
		// groups and one group holds two pages. The shown document has one page.
		ReaderFragment reader = host.reader();
		assertEquals("dn-2026-12-09", reader.edition.editionguid);
		assertEquals(3, reader.pageGroups.size());
		assertEquals("Page 1 of 3", host.text("pageLabel"));
		assertEquals(1, ReaderHost.shownPdf(host.top().getWindow().getDecorView()).getDoc().getPageCount());
		// Each page file is stored under pdfs/publication/edition, named by the MD5 of its server
		// URL, so the check rebuilds that name from the URL.
		for (int n = 1; n <= 4; n++) { // read while downloading the rest
			String pdf = PublisherServer.ROOT + "/pages/dn-2026-12-09/" + n + ".pdf";
			assertTrue(new File(host.app.getFilesDir(), "pdfs/daily-news/dn-2026-12-09/" + StaticUtils.makeMd5(pdf)).isFile());
		}
		// Reading through the edition leaves its download row at state 4, the same state a full
		// zip download reaches in EditionDownloadTest.
		assertEquals(4, host.download("dn-2026-12-09").download_state);
	}

	@Test
	public void pagesThroughSectionsSpreadsAndThumbnails() throws Exception {
		ReaderHost host = new ReaderHost();
		ReaderFragment reader = host.openReader("dn-2026-12-10");
		// rightButton moves one group, to "Page 2 of 5". downButton then moves within that
		// section, so verticalPageNumber becomes 1, and upButton brings it back to 0.
		host.press("rightButton");
		assertEquals("Page 2 of 5", host.text("pageLabel"));
		host.press("downButton");
		assertEquals(1, reader.verticalPageNumber);
		host.press("upButton");
		assertEquals(0, reader.verticalPageNumber);

		// dpsButton switches to spreads. From page 2 the spread is pages 2 - 3, and rightButton
		// goes on to 4 - 5, the last of five.
		host.press("dpsButton");
		assertEquals("Page 2 - 3 of 5", host.text("pageLabel"));
		host.press("rightButton");
		assertEquals("Page 4 - 5 of 5", host.text("pageLabel"));
		// the thumbnail of the spread before
		View group = ((android.view.ViewGroup) host.top().findViewById(R.id.readerFragment_thumbnails)).getChildAt(1);
		ListView left = (ListView) group.findViewById(R.id.thumbnails_listView_left);
		// getView(0, null, left) builds the first row from the adapter, and its click listener
		// handles the click. The expected label shows the jump back to pages 2 - 3.
		left.getAdapter().getView(0, null, left).performClick();
		host.settle(20000);
		assertEquals("Page 2 - 3 of 5", host.text("pageLabel"));

		host.press("coverButton");
		host.press("dpsButton");
		// After coverButton and a second dpsButton press, the label shows the single first page.
		assertEquals("Page 1 of 5", host.text("pageLabel"));
		host.press("tutorialButton");
		View tutorial = host.top().findViewById(R.id.readerTutorial);
		// The tutorial overlay appears when its button is pressed and hides on its own click.
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		tutorial.performClick();
		assertEquals(View.GONE, tutorial.getVisibility());
	}

	@Test
	public void linksOnAPageOpenTheWebOrAnotherPage() throws Exception {
		ReaderHost host = new ReaderHost();
		ReaderFragment reader = host.openReader("dn-2026-12-09");
		PDFViewCtrl pdf = ReaderHost.shownPdf(host.top().getWindow().getDecorView());
		double[] web = pdf.convPagePtToScreenPt(120, 594 - 470, 1); // page-links.json: webLink's centre
		double[] jump = pdf.convPagePtToScreenPt(300, 594 - 470, 1); // pageLink's

		host.tapPage((float) web[0], (float) web[1]);
		// tapPage settles, so the browse intent is already the last entry in host.outside.
		Intent browse = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.publisher.example/news", browse.getDataString());

		host.tapPage((float) jump[0], (float) jump[1]); // to page 2: the first of section 1
		// horizontalPageNumber 1 with vertical 0 is the second group's first page, which shows
		// that page indexes count from zero.
		assertEquals(1, reader.horizontalPageNumber);
		assertEquals(0, reader.verticalPageNumber);
	}

	@Test
	public void aSpreadGetsTheLinksOfItsPageWithAnOverlay() throws Exception {
		ReaderHost host = new ReaderHost();
		host.openReader("dn-2026-12-09");
		host.press("dpsButton");
		host.press("rightButton"); // 2.pdf, without an overlay, and 4.pdf with page-links.json
		PDFViewCtrl pdf = ReaderHost.shownPdf(host.top().getWindow().getDecorView());
		double[] web = pdf.convPagePtToScreenPt(120, 594 - 470, 2); // webLink's centre on the right page
		host.tapPage((float) web[0], (float) web[1]);
		assertEquals("http://www.publisher.example/news", host.outside.get(host.outside.size() - 1).getDataString());
	}

	@Test
	public void readerMenuItemsDoTheirActions() throws Exception {
		ReaderHost host = new ReaderHost();
		ReaderFragment reader = host.openReader("dn-2026-12-09");
		host.menu("Share");
		Intent share = host.outside.get(host.outside.size() - 1);
		// The share text is the publication and edition names followed by the edition's launch
		// link. The tweet intent below carries the same text URL-encoded, with spaces as plus
		// signs.
		assertEquals("Daily News Daily News, 9 December 2026 - http://reader.example/launch.aspx?eid=dn-2026-12-09", share.getStringExtra(Intent.EXTRA_TEXT));
		host.press("tweetButton"); // the template's tweet action on the reader view
		assertEquals("https://twitter.com/intent/tweet?text=Daily+News+Daily+News%2C+9+December+2026+-+http%3A%2F%2Freader.example%2Flaunch.aspx%3Feid%3Ddn-2026-12-09",
				host.outside.get(host.outside.size() - 1).getDataString());

		host.menu("Download edition"); // read through, so already downloaded
		// The expected toast comes from the reader library's string resource, so it is compared by
		// resource and not by wording.
		assertEquals(host.app.getString(com.sollario.readersdkv3.R.string.str_edition_already_in_downloads), ShadowToast.getTextOfLatestToast());

		host.menu("Editions");
		assertTrue(host.top() instanceof InfinityActivity);
		// The editions screen lists the newer edition at row 0. editionsClose brings the reader
		// back to the top for the next menu pick.
		assertEquals("Daily News, 10 December 2026", host.text("editionName_0"));
		host.press("editionsClose");

		host.menu("Search");
		assertTrue(host.top() instanceof InfinityReaderSearchActivity);
		host.top().finish();
		// Finishing the search activity and settling puts the reader back on top, which menu needs
		// because it presses the reader's menuButton.
		host.settle(20000);

		host.menu("Latest edition");
		// Latest edition swaps the edition inside the same ReaderFragment, so the reference taken
		// at the start now shows five groups.
		assertEquals("dn-2026-12-10", reader.edition.editionguid);
		assertEquals(5, reader.pageGroups.size());
	}

	@Test
	public void searchResultOpensItsPageInThisEditionOrAnother() throws Exception {
		ReaderHost host = new ReaderHost();
		ReaderFragment reader = host.openReader("dn-2026-12-09");
		host.menu("Search");
		search(host, "bakery");
		pick(host, 0); // page 2 of this edition
		// Row 0 is page 2 of this edition, so the reader lands on group index 1.
		assertEquals(1, reader.horizontalPageNumber);

		host.menu("Search");
		search(host, "harbour"); // none in this edition: then the archive
		// The archive radio button widens the search to other editions. Row 1 of the new results
		// is the newer edition's page 2, so the same reader switches edition and lands on index 1.
		host.top().findViewById(R.id.archive_rb).performClick();
		host.settle(20000);
		pick(host, 1); // page 2 of 10 December
		assertEquals("dn-2026-12-10", reader.edition.editionguid);
		assertEquals(5, reader.pageGroups.size());
		assertEquals(1, reader.horizontalPageNumber);
	}

	private static void search(ReaderHost host, String query) {
		((EditText) host.top().findViewById(R.id.fragment_search_queryText)).setText(query);
		// The query is entered into the text field before submit, and settling lets the results
		// arrive.
		host.top().findViewById(R.id.fragment_search_submitButton).performClick();
		host.settle(20000);
	}

	private static void pick(ReaderHost host, int row) {
		ListView results = (ListView) host.top().findViewById(android.R.id.list);
		// The row view passed to performItemClick is built from the adapter. Once the click
		// settles, pick asserts that the reader activity is back on top.
		results.performItemClick(results.getAdapter().getView(row, null, results), row, 0);
		host.settle(20000);
		assertTrue(host.top() instanceof InfinityReaderActivity);
	}

	@Test
	public void accessDecidesWhetherTheReaderOpens() throws Exception {
		ReaderHost host = new ReaderHost();
		PurchaseOptions weekly = new PurchaseOptions(); // not free, no purchase
		weekly.publicationGuid = "weekly-review";
		weekly.popupViewUrl = "account";
		// Registering these options puts the publication behind access rules. The light box's view
		// id below starts with popupViewUrl, followed by the edition guid and a fonts flag.
		host.app.purchaseOptions.put("weekly-review", weekly);
		host.openEditions("wr-2026-12-07", "weekly-review");

		host.press("editionRead_0");
		assertTrue(host.top() instanceof LightBoxActivity);
		assertEquals("account&editionguid=wr-2026-12-07&fonts=true", host.top().getIntent().getStringExtra("viewIdDownload"));
		host.top().finish();
		host.settle(20000);

		host.goOffline();
		host.press("editionRead_0");
		// Offline, the same press shows the no-buying-offline toast instead of the light box.
		assertEquals(host.app.getString(R.string.errors_noBuyingOffline), ShadowToast.getTextOfLatestToast());

		// A finished download row for the edition lets the reader open although the device is
		// offline and nothing was bought.
		host.app.getDownloadManager().getEditionDataSource().createEdition("wr-2026-12-07", "weekly-review", 3, "Weekly Review, 7 December 2026", "2026-12-07", "Weekly Review");
		host.app.getDownloadManager().getEditionDataSource().notifyDownloadFinished("wr-2026-12-07");
		host.press("editionRead_0");
		assertTrue(host.top() instanceof InfinityReaderActivity);
	}
}
