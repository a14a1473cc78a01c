/*
 * Checks that the objects of the first page are served as the reader opens on the first edition,
 * and that they become tappable links. Tapping one hands its object to the application. Here that
 * shows as exactly one log line under the "Atex" tag carrying the object's address.
 */
package com.sollario.readersdkv3.activities.sections.reader.atex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.V3_SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import pdftron.PDF.Annots.Link;
import pdftron.PDF.PDFViewCtrl;
import stubs.start.Host;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PS_AtexLoaderTest {

	/**
	 * Counts the entries under the "Atex" tag whose message equals the given text exactly; other
	 * messages under the tag are ignored.
	 */
	private static int logs(String message) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Atex")) {
			n += item.msg.equals(message) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void atexObjectsOfTheFirstPageAreServedAsTheReaderOpensAndATapHandsTheObjectToTheApplication() throws Exception {
		TestServer.start();
		Host host = new Host();
		host.start(new Intent(RuntimeEnvironment.getApplication(), V3_SplashScreen.class));
		host.settle(20000);
		((GridView) host.top().findViewById(R.id.grid)).performItemClick(null, 0, 0);
		host.settle(10000);
		Activity reader = host.top();
		PDFViewCtrl view = (PDFViewCtrl) ((ViewGroup) reader.findViewById(R.id.pdf_container)).getChildAt(0);
		String story = "http://www.publisher.example/story/harbour-bridge";
		// Exactly one entry under this tag once the reader has opened.
		assertEquals(1, ShadowLog.getLogsForTag("Atex Object served").size());

		// the object at 55%, 40% from the top, 35% x 20%: its centre is at 72.5%, 50%
		double[] p = view.convPagePtToScreenPt(612 * 0.725, 792 * 0.5, 1);
		// The object is placed as a link annotation, so a hit test at its centre finds it before
		// any tap.
		assertTrue(view.getAnnotationAt((int) p[0], (int) p[1]) instanceof Link);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p[0], (float) p[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) p[0], (float) p[1], 0));
		host.settle(3000);
		// One tap leads to one log line with the object's address, not none and not two.
		assertEquals(1, logs(story));
	}
}
