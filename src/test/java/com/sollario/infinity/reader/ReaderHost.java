/*
 * Extends the Host test helper with the state the app's launcher would leave, plus controls for
 * the reader screens. The constructor starts the publisher test server, sets the reader view and
 * component ids on the application, asks for the editions list and the reader template, and
 * settles. openReader and openEditions start the reader or the editions screen with extras built
 * the way the app builds them. view and text read the top activity; press, tapPage and menu act on
 * it and then settle so the next check sees the result.
 */
package com.sollario.infinity.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import pdftron.PDF.PDFViewCtrl;
import stubs.server.PublisherServer;
import stubs.start.Host;
import testsupport.TestServer;

/** The host, with the app as its launcher leaves it (project settings, editions list, reader template), and the reader's controls. */
public class ReaderHost extends Host {
	/**
	 * The running test server, so tests can read the request paths it has served.
	 */
	public final PublisherServer server;
	public final InfinityApplication app = (InfinityApplication) RuntimeEnvironment.getApplication();

	public ReaderHost() throws Exception {
		server = TestServer.start();
		app.readerViewId = "reader"; // project.json: readerviewid, readerviewcomponentguid
		app.readerComponentId = "readerView";
		// The editions list has to be loaded before settle returns, because openReader looks
		// editions up through getEdition.
		app.downloadEditions(null, "daily-news");
		app.downloadTemplates(null, "320", "470", new ArrayList<Object>(Arrays.asList("reader")));
		settle(5000);
	}

	/** The reader on an edition of the editions list, with the readerBundle that EventMinion's loadDigitalEdition builds. */
	public ReaderFragment openReader(String eid) {
		PS_Edition e = app.getEdition(eid);
		Bundle b = new Bundle();
		// The bundle keys copy the edition's fields for the reader. pageNumber 0 opens the first
		// page.
		b.putString("EDITIONGUID", e.editionguid);
		b.putString("pageCount", e.pages);
		b.putString("PUBLICATIONGUID", e.pubguid);
		b.putString("EDITIONNAME", e.name);
		b.putString("PUBLICATIONNAME", e.pubName);
		b.putString("editionDate", e.date);
		b.putInt("pageNumber", 0);
		// viewId "reader" matches the readerViewId set in the constructor.
		start(new Intent(app, InfinityReaderActivity.class).putExtra("viewId", "reader").putExtra("readerBundle", b));
		settle(20000);
		return reader();
	}

	/** The reader menu's editions screen, as its loadView item opens it for an edition. */
	public void openEditions(String eid, String pub) {
		FeedContent item = new FeedContent();
		// The editions screen receives the edition and publication guids in the strings map of a
		// FeedContent item, passed as itemDataBundle.
		item.strings = new HashMap<String, String>();
		item.strings.put("editionguid", eid);
		item.strings.put("publicationguid", pub);
		start(new Intent(app, InfinityActivity.class).putExtra("viewIdDownload", "reader-editions").putExtra("itemDataBundle", item));
		settle(20000);
	}

	public ReaderFragment reader() {
		View v = view("readerView");
		// Returns null when the top screen has no view tagged readerView, or when that view is not
		// a ReaderView, so tests can see that no reader is shown.
		return v instanceof ReaderView ? ((ReaderView) v).readerFragment : null;
	}

	public View view(String tag) {
		// Searches by tag in the top activity's decor view only, so views in other windows, such
		// as popups, are not found.
		return top().getWindow().getDecorView().findViewWithTag(tag);
	}

	public String text(String tag) {
		// Throws if the tagged view is missing or is not a TextView.
		return ((TextView) view(tag)).getText().toString();
	}

	public void press(String tag) {
		view(tag).performClick();
		settle(20000);
	}

	/** A single tap on the shown page, at a point of its PDF view. */
	public void tapPage(float x, float y) {
		PDFViewCtrl pdf = shownPdf(top().getWindow().getDecorView());
		// Down and up share one down time, are 50 ms apart and are at the same point, well under
		// the platform's long-press timeout, so they make a single tap.
		long t = SystemClock.uptimeMillis();
		pdf.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		pdf.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle(20000);
	}

	/**
	 * A depth-first search that returns the first PDFViewCtrl that is shown. Hidden ones are
	 * passed over, and it returns null when none is shown.
	 */
	public static PDFViewCtrl shownPdf(View v) {
		if (v instanceof PDFViewCtrl && v.isShown()) {
			return (PDFViewCtrl) v;
		}
		// The loop condition tests the type on every pass, so a leaf view ends the loop at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			PDFViewCtrl p = shownPdf(((ViewGroup) v).getChildAt(i));
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** Opens the reader menu and picks the item with this title. */
	public void menu(String title) {
		press("menuButton");
		// The popup that the menu button opened is the latest PopupMenu. Its listener is called
		// with each item whose title matches; when no title matches, nothing is clicked.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu m = popup.getMenu();
		for (int i = 0; i < m.size(); i++) {
			if (m.getItem(i).getTitle().toString().equals(title)) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(m.getItem(i));
			}
		}
		settle(20000);
	}

	public void goOffline() {
		// With no active network, connectivity checks see the device as offline for the rest of
		// the test.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	public PS_EditionModel download(String eid) {
		// Returns the download table row for eid, whose download_state tests compare. It is null
		// once the download is removed (see downloadsAreListedAndRemoved).
		return app.getDownloadManager().getEditionDataSource().getEdition(eid);
	}
}
