/*
 * Exercises AdvertView under the load limit that AdRequestManager keeps in static counters. One
 * test opens the inbox screen through Host and checks both kinds of advert it builds. The others
 * build DFP adverts directly with dfpAdvert, call loadAdvert, and then read activeCount and
 * waitStack. setUp starts the server and zeroes those counters, so adverts left from another test
 * do not take up slots.
 */
package com.sollario.infinity.components.adverts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.widgets.AdvertView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.start.Host;
import testsupport.TestServer;

/** PSLAdvertView: an image advert through Volley, or a DFP advert (whose load fails without Play services) within AdRequestManager's limit. */
@RunWith(RobolectricTestRunner.class)
public class AdvertTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		app = RuntimeEnvironment.getApplication();
		AdRequestManager.activeCount = 0;
		AdRequestManager.waitStack.clear();
	}

	@Test
	public void theInboxScreenShowsTheImageAdvertAndRequestsTheDfpAdvert() {
		RequestQueueSingleton.getInstance().initalizeQueue(app.getCacheDir().getAbsolutePath()); // as MainActivity does
		Host host = new Host();
		host.start(new Intent(app, InfinityActivity.class).putExtra("viewIdDownload", "inbox"));
		host.settle(20000);
		View screen = host.top().getWindow().getDecorView();

		NetworkImageView image = (NetworkImageView) ((AdvertView) screen.findViewWithTag("imageAdvert")).getChildAt(0);
		assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		PublisherAdView dfp = (PublisherAdView) ((AdvertView) screen.findViewWithTag("dfpAdvert")).getChildAt(0);
		assertEquals("/1234567/daily-news-banner", dfp.getAdUnitId());
		assertEquals(50, dfp.getAdSize().getHeight());
		// The DFP load fails without Play services; this message is logged under AdDev, and the
		// slot is given back, so activeCount is 0 again.
		assertEquals("no advert to show", ShadowLog.getLogsForTag("AdDev").get(0).msg);
		assertEquals(0, AdRequestManager.activeCount);
	}

	@Test
	public void atMostNineLoadAtOnce_theRestWaitAndTheLastInLoadsFirst() {
		AdvertView[] adverts = new AdvertView[11];
		for (int i = 0; i < adverts.length; i++) {
			adverts[i] = dfpAdvert();
			adverts[i].loadAdvert();
		}
		// Eleven loads against a limit of nine leave 11 - 9 = 2 adverts waiting.
		assertEquals(2, AdRequestManager.waitStack.size());
		// The wait stack holds the adverts' inner views, and the eleventh advert, added last, is
		// on top so it loads first.
		assertSame(adverts[10].getChildAt(0), AdRequestManager.waitStack.peek());

		// Running the main looper lets each failed load free its slot and start a waiting one,
		// until nothing is waiting or active.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, AdRequestManager.waitStack.size());
		assertEquals(0, AdRequestManager.activeCount);
	}

	@Test
	public void offlineNoAdvertIsRequested() {
		// With no active network, loadAdvert must not take a slot.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		dfpAdvert().loadAdvert();
		assertEquals(0, AdRequestManager.activeCount);
	}

	/**
	 * Sets, as strings, the fields a template would give an advert, for a 320 by 50 DFP banner.
	 */
	private AdvertView dfpAdvert() {
		AdvertView advert = new AdvertView(app);
		advert.adType = "dfpAdvert";
		advert.adNetwork = "1234567";
		advert.adUnit = "daily-news-banner";
		advert.adWidth = "320";
		advert.adHeight = "50";
		return advert;
	}
}
