/*
 * Tests the analytics sent when a reader page is shown. readerOnPage1 attaches a ReaderFragment to
 * a plain FragmentActivity and then sets its edition, page groups and mode directly, so
 * triggerOnValueChangedEvents can run without loading an edition. The test notes how many Google
 * Analytics hits exist so far, turns Omniture tracking on and triggers the events. It then checks
 * the first hit after that count, the latest page-session hit and the request that the Adobe SDK
 * logs as queued.
 */
package com.sollario.infinity.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.adobe.mobile.Config;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.viewmaker.minions.TrackingSupport;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import testsupport.TestServer;
import testsupport.Wait;

/** A reader page load: a Google Analytics PageLoaded event and page session, and Adobe Analytics' trackState when Omniture tracking is on. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTrackingTest {

	@Test
	public void aPageLoadIsTrackedOnGoogleAnalyticsAndOnAdobeWhenOmnitureIsOn() throws Exception {
		TestServer.start();
		InfinityApplication app = (InfinityApplication) RuntimeEnvironment.getApplication();
		TrackingSupport.setUp(app);
		ReaderFragment reader = readerOnPage1(app);
		// Hits sent while the fragment was set up sit below this index, so get(hits) is the first
		// hit the triggered events sent.
		int hits = TrackingSupport.hits().size();
		Config.setContext(app); // Adobe's own set-up, which the app leaves out: its hit cache then goes to the app's cache dir
		// With debug logging on, the Adobe SDK writes its queued requests to the ADBMobile log
		// tag, which is where the test reads the Adobe hit from.
		Config.setDebugLogging(true);
		app.enableOmnitureTracking = true;
		reader.triggerOnValueChangedEvents();

		Map<String, String> page = TrackingSupport.hits().get(hits);
		assertEquals("Pages", page.get("&ec"));
		assertEquals("Daily News, 10 December 2026", page.get("&ea"));
		assertEquals("1", page.get("&el"));
		// The session hit is taken as the last page hit rather than at a fixed index.
		Map<String, String> session = TrackingSupport.pageHits().get(TrackingSupport.pageHits().size() - 1);
		assertEquals("start", session.get("&sc"));
		assertEquals("Reader - Daily News, 10 December 2026 - 1", session.get("&cd"));
		// The log is polled rather than read once. orElse(null) gives Wait.until nothing while no
		// "Request Queued" line is there yet.
		String adobeHit = Wait.until(() -> ShadowLog.getLogsForTag("ADBMobile").stream()
				.filter(l -> l.msg.contains("Request Queued")).map(l -> l.msg).findFirst().orElse(null));
		// The whole logged request is the failure message, so a failed check shows what was
		// actually sent.
		assertTrue(adobeHit, adobeHit.contains("pageName=PageLoaded"));
		assertTrue(adobeHit, adobeHit.contains("prop3=page1"));
	}

	private static ReaderFragment readerOnPage1(InfinityApplication app) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ReaderFragment reader = new ReaderFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, reader).commit();
		// executePendingTransactions runs the add now, so the fragment is attached before its
		// fields are filled in.
		host.getSupportFragmentManager().executePendingTransactions();
		reader.edition = new PS_Edition();
		reader.edition.pubName = "Daily News";
		reader.edition.pubguid = "daily-news";
		reader.edition.editionguid = "dn-2026-12-10";
		reader.edition.name = "Daily News, 10 December 2026";
		// Two page groups are built, each holding one empty section.
		reader.pageGroups = new ArrayList<ArrayList<ArrayList<ReaderPage>>>();
		for (int i = 0; i < 2; i++) {
			ArrayList<ArrayList<ReaderPage>> group = new ArrayList<ArrayList<ReaderPage>>();
			group.add(new ArrayList<ReaderPage>());
			reader.pageGroups.add(group);
		}
		reader.isDoublePaged = false;
		// The listener does nothing, because the test checks only the tracking hits.
		reader.pageChangeListener = (key, value) -> { };
		return reader;
	}
}
