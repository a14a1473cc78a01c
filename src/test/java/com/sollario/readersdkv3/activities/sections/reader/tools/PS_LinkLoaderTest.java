package com.sollario.readersdkv3.activities.sections.reader.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pdftron.PDF.Annot;
import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;
import stubs.start.Host;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PS_LinkLoaderTest {
	private Host host = new Host();
	private PDFViewCtrl view;

	// the annotation at a point of the shown page, in PDF points from its bottom left
	private Annot at(double x, double y) {
		double[] p = view.convPagePtToScreenPt(x, y, view.getCurrentPage());
		return view.getAnnotationAt((int) Math.round(p[0]), (int) Math.round(p[1]));
	}

	private Intent tap(double x, double y) {
		double[] p = view.convPagePtToScreenPt(x, y, view.getCurrentPage());
		long t = SystemClock.uptimeMillis();
		int sent = host.outside.size();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p[0], (float) p[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) p[0], (float) p[1], 0));
		host.settle(3000);
		return host.outside.size() > sent ? host.outside.get(sent) : null;
	}

	@Test
	public void linksLieWherePercentsFromTheTopSayAndATapOpensTheWebAPageMailOrVideo() throws Exception {
		TestServer.start();
		host.start(new Intent(RuntimeEnvironment.getApplication(), V3_SplashScreen.class));
		host.settle(20000);
		((GridView) host.top().findViewById(R.id.grid)).performItemClick(null, 0, 0);
		host.settle(10000);
		Activity reader = host.top();
		view = (PDFViewCtrl) ((ViewGroup) reader.findViewById(R.id.pdf_container)).getChildAt(0);

		// page 1 (612 x 792 points): a link at 10%, 20% from the top, 30% x 10%: y 554.4 to 633.6, padded by 5
		assertTrue(at(153, 594) instanceof Link);
		assertTrue(at(153, 636) instanceof Link);
		assertNull(at(153, 642));
		assertNull(at(153, 546));
		List<Integer> painted = new ArrayList<Integer>(); // the colours the shown page is drawn in
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawRect(RectF r, Paint paint) {
				painted.add(paint.getColor() & 0xFFFFFF);
			}
		});
		assertTrue(painted.contains(0xFFCC00)); // the link's own colour, as the links XML gives it, not red
		assertEquals("http://www.publisher.example/harbour-bridge", tap(153, 594).getDataString());
		assertNull(tap(428.4, 118.8)); // a page number
		assertEquals("2/2", ((TextView) reader.findViewById(R.id.reader_pagecount)).getText().toString());
		assertArrayEquals(new String[] {"letters@publisher.example"}, tap(183.6, 198).getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("http://www.youtube.com/watch?v=harbour01", tap(428.4, 613.8).getDataString());
	}
}
