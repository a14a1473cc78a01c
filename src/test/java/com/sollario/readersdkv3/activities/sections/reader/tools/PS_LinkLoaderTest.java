/*
 * Checks where the links from a page's links feed are placed on the PDF view, what colour they are
 * painted in, and what a tap does. Web, video and mail links leave the app as intents, while a
 * page link moves the reader. Helpers turn PDF points into screen points for hit tests and taps,
 * record the colours drawn, and test from a second thread whether the document is locked. Two
 * tests build their own loader on the shown view: one checks a custom colour, the other the
 * document lock across a failing page and a video link.
 */
package com.sollario.readersdkv3.activities.sections.reader.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.V3_SplashScreen;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pdftron.Common.PDFNetException;
import pdftron.PDF.Action;
import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Page;
import pdftron.PDF.Rect;
import stubs.start.Host;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PS_LinkLoaderTest {
	private Host host = new Host();
	private PDFViewCtrl view;

	// the annotation at a point of the shown page, in PDF points from its bottom left
	private Annot at(double x, double y) {
		// Uses the current page, so the same point lands somewhere else once a tap has changed
		// page.
		double[] p = view.convPagePtToScreenPt(x, y, view.getCurrentPage());
		return view.getAnnotationAt((int) Math.round(p[0]), (int) Math.round(p[1]));
	}

	private Intent tap(double x, double y) {
		double[] p = view.convPagePtToScreenPt(x, y, view.getCurrentPage());
		long t = SystemClock.uptimeMillis();
		// The size before the tap marks which intent, if any, the tap added; the answer is null
		// when it sent none.
		int sent = host.outside.size();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p[0], (float) p[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) p[0], (float) p[1], 0));
		host.settle(3000);
		return host.outside.size() > sent ? host.outside.get(sent) : null;
	}

	// whether a thread other than the main one could lock the document now
	private static boolean freeForOthers(PDFDoc doc) {
		boolean[] free = new boolean[1];
		// The lambda can only write through an array element, and join() makes its result visible
		// before it is read.
		Thread other = new Thread(() -> {
			try {
				if (free[0] = doc.tryLock()) {
					doc.unlock();
				}
			} catch (PDFNetException e) {
				throw new RuntimeException(e);
			}
		});
		other.start();
		try {
			other.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return free[0];
	}

	// the colours the shown page is drawn in
	private List<Integer> painted() {
		List<Integer> painted = new ArrayList<Integer>();
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(RectF r, Paint paint) {
				// Masking with 0xFFFFFF drops the alpha byte so that colours compare as six hex
				// digits; only drawRect with a RectF is recorded.
				painted.add(paint.getColor() & 0xFFFFFF);
			}
		});
		return painted;
	}

	private Activity openReader() throws Exception {
		TestServer.start();
		host.start(new Intent(RuntimeEnvironment.getApplication(), V3_SplashScreen.class));
		host.settle(20000);
		((GridView) host.top().findViewById(R.id.grid)).performItemClick(null, 0, 0);
		host.settle(10000);
		Activity reader = host.top();
		view = (PDFViewCtrl) ((ViewGroup) reader.findViewById(R.id.pdf_container)).getChildAt(0);
		return reader;
	}

	@Test
	public void linksLieWherePercentsFromTheTopSayAndATapOpensTheWebAPageMailOrVideo() throws Exception {
		Activity reader = openReader();

		// page 1 (612 x 792 points): a link at 10%, 20% from the top, 30% x 10%: y 554.4 to 633.6, padded by 5
		assertTrue(at(153, 594) instanceof Link);
		// x 153 is the middle of 61.2 to 244.8 and y 594 the middle of 554.4 to 633.6. With the
		// 5-point pad the link covers 549.4 to 638.6, so 636 hits it while 642 and 546 fall
		// outside.
		assertTrue(at(153, 636) instanceof Link);
		assertNull(at(153, 642));
		assertNull(at(153, 546));
		assertTrue(painted().contains(0xFFCC00)); // the link's own colour, as the links XML gives it, not red
		assertEquals("http://www.publisher.example/harbour-bridge", tap(153, 594).getDataString());
		// The point 428.4, 118.8 lies 70% across and 85% from the top. It is a page link, so it
		// moves to page 2 and sends no intent, and the taps after it hit page 2.
		assertNull(tap(428.4, 118.8)); // a page number
		assertEquals("2/2", ((TextView) reader.findViewById(R.id.reader_pagecount)).getText().toString());
		assertArrayEquals(new String[] {"letters@publisher.example"}, tap(183.6, 198).getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("http://www.youtube.com/watch?v=harbour01", tap(428.4, 613.8).getDataString());

		// a mail link with its scheme, and a web link with an at sign in it
		PDFDoc doc = view.getDoc();
		// Links pushed straight into page 2 bypass the feed, so these check how a tap reads the
		// scheme of a URI action itself.
		doc.getPage(2).annotPushBack(Link.create(doc, new Rect(400, 200, 500, 300), Action.createURI(doc, "mailto:letters@publisher.example")));
		doc.getPage(2).annotPushBack(Link.create(doc, new Rect(50, 350, 150, 450), Action.createURI(doc, "http://www.publisher.example/@harbour-club")));
		// Each tap hits the centre of its rectangle, 450, 250 and 100, 400.
		assertArrayEquals(new String[] {"letters@publisher.example"}, tap(450, 250).getStringArrayExtra(Intent.EXTRA_EMAIL));
		Intent web = tap(100, 400);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// An at sign inside a web address still gives a view intent for that address, not a mail.
		assertEquals("http://www.publisher.example/@harbour-club", web.getDataString());
	}

	@Test
	public void aCustomLinkColourPaintsTheLinks() throws Exception {
		Activity reader = openReader();
		// A second loader on the same view and edition, with a page count of 2.
		PS_LinkLoader links = new PS_LinkLoader(reader, "dn-2026-12-10", view, 2);
		// The field is private, so reflection sets it in place of the setting.
		Field custom = PS_LinkLoader.class.getDeclaredField("customColour"); // the setting reader_customLinkColour
		custom.setAccessible(true);
		custom.set(links, "#FF1F4E79");
		// pageReady(1) makes the loader place page 1's links again, this time in the custom
		// colour.
		links.pageReady(1);
		host.settle(5000);
		// The string "#FF1F4E79", with its first byte masked off by painted(), leaves 0x1F4E79.
		assertTrue(painted().contains(0x1F4E79));
	}

	@Test
	public void theDocumentIsLetGoAfterAPageThatFailsAndHeldWhileAVideoLinkGoesIn() throws Exception {
		Activity reader = openReader();
		PDFDoc doc = view.getDoc();
		List<Boolean> freeWhileInserting = new ArrayList<Boolean>();
		// the edition's feed counts 3 pages, its file holds 2
		PS_LinkLoader links = new PS_LinkLoader(reader, "dn-2026-12-10", view, 3) {
			// Checks the lock only while a video link is being inserted, then inserts it as
			// normal.
			@Override
			protected void insertLink(PS_Link link, Page page, Bitmap bitmap) {
				if (link.isVideo) {
					freeWhileInserting.add(freeForOthers(doc));
				}
				super.insertLink(link, page, bitmap);
			}
		};
		// Page 3 is not in the file, so its load fails. Page 2 follows to show that the failure
		// left the document unlocked.
		links.pageReady(3);
		links.pageReady(2);
		host.settle(5000);
		// After settling another thread can lock the document, so each lock the loader took was
		// released.
		assertTrue(freeForOthers(doc));
		assertEquals(1, freeWhileInserting.size());
		// Exactly one video link went in on page 2, and the document was held while it did.
		assertFalse(freeWhileInserting.get(0));
	}
}
