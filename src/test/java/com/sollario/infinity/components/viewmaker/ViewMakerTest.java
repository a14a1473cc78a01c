/*
 * Opens the sample template screens through Screens.open and checks what ViewMaker built, finding
 * views by their tags with Screens.view. Cells in lists carry their row number in the tag, so
 * ntitle_1 is the title view of row 1. Later tests reach the top screen's ViewMaker through maker
 * and call its displayFeedContent, applyState, replaceView, updateView and relayoutRecyclerView
 * directly. They then settle the host and read the views again.
 */
package com.sollario.infinity.components.viewmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.open;
import static testsupport.Screens.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.components.adapters.NothingSelectedSpinnerAdapter;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.State;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.widgets.InfinityRecyclerView;
import com.sollario.infinity.widgets.ProgressBarTextView;
import com.sollario.infinity.widgets.PuzzleView;
import com.sollario.infinity.widgets.ScrollingTextView;
import com.sollario.infinity.widgets.ShapeView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PublisherServer;
import stubs.start.Host;

/** Template screens built by ViewMaker from the sample views: view types, fonts and feeds. */
@RunWith(RobolectricTestRunner.class)
public class ViewMakerTest {

	/** The ViewMaker of the top screen. */
	public static ViewMaker maker(Host host) {
		// If the top screen has no fragment in activity_fragmentContainer, findFragmentById gives
		// null and reading viewMaker throws.
		FragmentActivity screen = (FragmentActivity) host.top();
		return ((TemplateFragment) screen.getSupportFragmentManager().findFragmentById(R.id.activity_fragmentContainer)).viewMaker;
	}

	@Test
	public void typesScreenAppliesItsBindings() throws Exception {
		Host host = open("types");

		TextView label = view(host, "lbl");
		assertEquals("Label: centred, bordered", label.getText().toString());
		// 0xffffffff is opaque white.
		assertEquals(0xffffffff, label.getCurrentTextColor());
		assertEquals(4, label.getPaddingLeft());
		// Robolectric's font description gives the asset path the typeface was made from as its
		// family name.
		assertEquals("fonts/LibSans-Bold.ttf", shadowOf(((TextView) view(host, "title")).getTypeface()).getFontDescription().getFamilyName());
		assertEquals("fonts/LibSans-Italic.ttf", shadowOf(((TextView) view(host, "italic")).getTypeface()).getFontDescription().getFamilyName());
		// The Headline font is not an asset: it is written under the files directory, and a
		// non-empty file shows it arrived.
		File headline = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fonts/Headline");
		assertTrue(headline.length() > 0);
		// ScrollingTextView wraps a TextView, so the typeface is read from its textView.
		assertEquals("Headline", shadowOf(((ScrollingTextView) view(host, "txt")).textView.getTypeface()).getFontDescription().getFamilyName());
		assertEquals("Type here", ((TextView) view(host, "fld")).getHint().toString());
		assertNotNull(((ImageView) view(host, "img")).getDrawable());
		assertEquals(ImageView.ScaleType.CENTER_CROP, ((ImageView) view(host, "img")).getScaleType()); // aspect fill

		ShapeView shape = view(host, "shape");
		assertEquals("#ff9900", shape.backgroundColour);
		assertEquals(12f, shape.cornerRadius, 0);
		assertEquals("#33aa33", ((ShapeView) view(host, "circle")).foregroundColour);
		// ProgressBarTextView shows its value as text in its inner textView.
		assertEquals("40%", ((ProgressBarTextView) view(host, "prog")).textView.getText().toString());
		assertEquals(0.5f, view(host, "faded").getAlpha(), 0);
		// The land view is hidden and the port view shown because the screen is laid out for
		// portrait.
		assertEquals(View.GONE, view(host, "land").getVisibility());
		assertEquals(View.VISIBLE, view(host, "port").getVisibility());
	}

	@Test
	public void moreTypesLoadTheirContent() throws Exception {
		Host host = open("types2");

		// The web view must have loaded the full URL under PublisherServer.ROOT.
		assertEquals(PublisherServer.ROOT + "/feeds/page.html", shadowOf((WebView) view(host, "web")).getLastLoadedUrl());
		// The flip view is loaded from data with a base URL rather than from a URL, and that data
		// must hold the text Mini flip.
		assertTrue(shadowOf((WebView) view(host, "flip")).getLastLoadDataWithBaseURL().data.contains("Mini flip"));
		VideoView video = (VideoView) ((ViewGroup) view(host, "video")).getChildAt(0);
		assertEquals(PublisherServer.ROOT + "/feeds/clip.mp4", shadowOf(video).getVideoURIString());
		WebView puzzle = (WebView) ((PuzzleView) view(host, "puzzle")).getChildAt(0);
		// The URL is also the failure message, so a mismatch shows which page was loaded.
		assertTrue(shadowOf(puzzle).getLastLoadedUrl(), shadowOf(puzzle).getLastLoadedUrl().endsWith("/index.html"));
		assertNotNull(((NetworkImageView) ((ViewGroup) view(host, "ad")).getChildAt(0)).getDrawable());

		// The host's screen text must hold the tab's template content and the tab titles, in
		// order.
		assertTrue(host.screenText().contains("News tab: a template in a tab"));
		assertTrue(host.screenText().contains("News\nSport\n"));

		// Each scroll view holds one LinearLayout whose orientation follows the scroll direction
		// and whose children are the cells.
		LinearLayout down = (LinearLayout) ((ViewGroup) view(host, "vscroll")).getChildAt(0);
		LinearLayout across = (LinearLayout) ((ViewGroup) view(host, "hscroll")).getChildAt(0);
		assertEquals(LinearLayout.VERTICAL, down.getOrientation());
		assertEquals(LinearLayout.HORIZONTAL, across.getOrientation());
		assertEquals(3, down.getChildCount());
		assertEquals(3, across.getChildCount());
		assertTrue(host.screenText().contains("Vertical 1\nVertical 2\nVertical 3\nAcross 1\nAcross 2\nAcross 3\n")); // the template's cell order
	}

	@Test
	public void feedsFillListsChoosingCellsByRulesAndComeFromTheCacheOffline() throws Exception {
		Host host = open("feeds");

		RecyclerView news = ((InfinityRecyclerView) view(host, "news")).recyclerView;
		// Five feed items give five rows.
		assertEquals(5, news.getAdapter().getItemCount());
		assertEquals("Harbour bridge reopens", ((TextView) view(host, "ttitle_0")).getText().toString());
		// Row 0 has a ttitle cell and no ntitle one, so the list's rules gave the first row a
		// different cell from row 1.
		assertNull(view(host, "ntitle_0"));
		assertEquals("City council votes on parks", ((TextView) view(host, "ntitle_1")).getText().toString());
		assertNotNull(((ImageView) view(host, "nimg_1")).getDrawable());

		assertEquals(4, ((InfinityRecyclerView) view(host, "rss")).recyclerView.getAdapter().getItemCount());
		assertEquals("Sunrise over the bay", ((TextView) view(host, "rtitle_0")).getText().toString());
		assertNotNull(((ImageView) view(host, "rimg_0")).getDrawable());

		Spinner sections = view(host, "drop1");
		Spinner regions = view(host, "drop2");
		// sections uses NothingSelectedSpinnerAdapter, which carries the prompt text; the first
		// section is at index 1.
		assertEquals(5, sections.getAdapter().getCount());
		assertEquals("News", sections.getAdapter().getItem(1));
		assertEquals("Section (JSON)", ((NothingSelectedSpinnerAdapter) sections.getAdapter()).nothingSelectedText);
		assertEquals("North", regions.getAdapter().getItem(1));

		// a row passes its item to the screen it opens
		((View) view(host, "ntitle_2").getParent()).performClick();
		// The light box must show the title and text of row 2's item, which the row passed on.
		host.settle(5000);
		assertTrue(host.top() instanceof LightBoxActivity);
		assertTrue(host.screenText().contains("Rovers win the derby\nA late goal settles a tense match 2-1."));
		// dclose closes the light box and leaves the template screen on top again.
		view(host, "dclose").performClick();
		host.settle(5000);
		assertEquals(InfinityActivity.class, host.top().getClass());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network, the second open must fill both lists from what the first open cached.
		shadowOf(cm).setActiveNetworkInfo(null);
		Host offline = open("feeds");
		assertEquals("City council votes on parks", ((TextView) view(offline, "ntitle_1")).getText().toString());
		assertEquals("Sunrise over the bay", ((TextView) view(offline, "rtitle_0")).getText().toString());
	}

	@Test
	public void listStatesShowTheDownloadsOrTheDefaultCells() throws Exception {
		Host host = open("feeds");
		ViewMaker maker = maker(host);
		// The news list's own configuration, whose portrait default state is cloned below.
		ViewConfiguration config = maker.viewConfigurations.get("feeds").childTemplates.get("news");
		RecyclerView news = ((InfinityRecyclerView) view(host, "news")).recyclerView;

		// a state without cell templates, which the other orientation does not have either
		State plain = new State();
		plain.name = "plain";
		plain.bindings = new HashMap<String, String>();
		ArrayList<FeedContent> items = new ArrayList<FeedContent>();
		for (String title : new String[] {"First story", "Second story"}) {
			FeedContent item = new FeedContent();
			item.strings = new HashMap<String, String>();
			item.strings.put("title", title);
			items.add(item);
		}
		// Shows two items under a state with no cell templates; row 0 still gets the ttitle cell,
		// so the default cells are used.
		maker.displayFeedContent(items, config, "news", plain, null);
		host.settle(3000);
		assertEquals(2, news.getAdapter().getItemCount());
		assertEquals("First story", ((TextView) view(host, "ttitle_0")).getText().toString());

		// Stores one edition, so the downloads list has exactly one item to show.
		maker.downloadMinion.editionDataSource.createEdition("dn-2026-12-09", "daily-news", 2, "Daily News, 9 December 2026", "2026-12-09", "Daily News", 4);
		State downloads = config.portraitStates.get("default").clone();
		downloads.name = "downloads";
		// With %DOWNLOADS% as its data URL, the list is expected to show the stored editions
		// instead of a feed.
		downloads.bindings.put("dataURL", "%DOWNLOADS%");
		// Applying the new state must cut the list from five rows to the one edition.
		maker.stateMinion.applyState(view(host, "news"), downloads, null, config);
		host.settle(3000);
		assertEquals(1, news.getAdapter().getItemCount());
	}

	@Test
	public void aGridMadeAgainIsLaidOutAsAGrid() throws Exception {
		Host host = open("feeds");
		View old = view(host, "rss");
		// replaceView builds rss again from its template, in place of old.
		maker(host).replaceView("rss", maker(host).viewConfigurations.get("feeds").childTemplates.get("rss"), old, null);
		host.settle(5000);
		InfinityRecyclerView rss = view(host, "rss");
		assertNotSame(old, rss);
		assertTrue(rss.recyclerView.getLayoutManager() instanceof GridLayoutManager);
		assertEquals("Sunrise over the bay", ((TextView) view(host, "rtitle_0")).getText().toString());
	}

	@Test
	public void aCellUpdatedFromAWorkerThreadIsChangedOnTheMainThread() throws Exception {
		Host host = open("feeds");
		final ViewMaker maker = maker(host);
		final List<Boolean> onMain = new ArrayList<Boolean>();
		// Records, on each setTextColor call, whether it runs on the main looper.
		final TextView title = new TextView(host.top()) {
			@Override
			public void setTextColor(int color) {
				onMain.add(Looper.myLooper() == Looper.getMainLooper());
				super.setTextColor(color);
			}
		};
		// Tagged as row 1's title, matching the keys used to look up its configuration and content
		// below.
		title.setTag("ntitle_1");
		Thread worker = new Thread(new Runnable() {
			public void run() {
				// updateView for row 1, called off the main thread.
				maker.updateView(title, maker.uniqueConfigurations.get("ntitle_1"), 1, maker.feedContent.get("ntitle_1"));
			}
		});
		worker.start();
		// join makes sure updateView has returned; work it posted runs only once the main looper
		// is idled.
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one call, made on the main thread, means the colour change was posted there
		// rather than made on the worker.
		assertEquals("[true]", onMain.toString());
		assertEquals("City council votes on parks", title.getText().toString());
	}

	// The sample's cells have portrait layouts only.
	@Test
	public void aGridWhoseCellsHaveOnlyAPortraitLayoutIsLaidOutInLandscape() throws Exception {
		Host host = open("feeds");
		ViewMaker maker = maker(host);
		ViewConfiguration config = maker.viewConfigurations.get("feeds").childTemplates.get("rss");
		InfinityRecyclerView rss = view(host, "rss");
		RecyclerView.LayoutManager portrait = rss.recyclerView.getLayoutManager();
		// Switches the maker to landscape, so relayout must build the grid from cells that only
		// have a portrait layout.
		maker.isPortrait = false;
		maker.relayoutRecyclerView(rss, config, config.portraitStates.get("default"));
		host.settle(3000);
		assertTrue(rss.recyclerView.getLayoutManager() instanceof GridLayoutManager);
		// A new layout manager shows that the list was laid out again rather than left as it was.
		assertNotSame(portrait, rss.recyclerView.getLayoutManager());
		assertEquals("Sunrise over the bay", ((TextView) view(host, "rtitle_0")).getText().toString());
	}
}
