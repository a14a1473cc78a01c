/*
 * Tests TrackingMinion's Google Analytics path. TrackingSupport fetches the tracking configuration
 * from the test server, and each hit the tracker sent is read as a map keyed by &ec, &ea, &el and
 * &ev. The hit lists keep growing, so each test counts from before, the size taken after setup.
 * The helpers at the end build TrackingConfig, TrackingEvent and Event objects.
 */
package com.sollario.infinity.components.viewmaker.minions;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.FeedContent;
import com.sollario.infinity.components.objectified.TrackingConfig;
import com.sollario.infinity.components.objectified.TrackingEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestServer;

/** Google Analytics tracking: set up from the tracking configuration, events matched by their code, %key% filled. */
@RunWith(RobolectricTestRunner.class)
public class TrackingMinionTest {
	private InfinityApplication app;
	private List<Map<String, String>> hits;
	/**
	 * The number of hits after setup; the launch hit sent during setup is at index before - 1.
	 */
	private int before;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		app = (InfinityApplication) RuntimeEnvironment.getApplication();
		TrackingSupport.setUp(app);
		hits = TrackingSupport.hits();
		before = hits.size();
	}

	@Test
	public void theConfigurationSetsUpGoogleAnalyticsAndTheLaunchIsTrackedWithThePublicationName() {
		Map<String, String> launch = hits.get(before - 1);
		assertEquals("App", launch.get("&ec"));
		assertEquals("Launch", launch.get("&ea"));
		assertEquals("Daily News", launch.get("&el"));
	}

	@Test
	public void eventsAreMatchedByTheirCodeAndOnlyGoogleAnalyticsIsSent() {
		// Two configurations are set: refresh is configured only for Omniture, and openURL only
		// for Google Analytics. So openURL sends one hit, refresh sends none, and logout, which
		// matches no code, sends none.
		app.trackingConfigs = new ArrayList<TrackingConfig>();
		app.trackingConfigs.add(config("Omniture", "refresh"));
		app.trackingConfigs.add(config("Google Analytics", "openURL"));
		TrackingMinion.trackEvent(event("openURL", "url", "http://a.example/"), null);
		TrackingMinion.trackEvent(event("refresh", "url", "http://b.example/"), null);
		TrackingMinion.trackEvent(event("logout", "url", "http://c.example/"), null);
		assertEquals(before + 1, hits.size());
		assertEquals("http://a.example/", hits.get(before).get("&el"));
	}

	@Test
	public void placeholdersComeFromTheFeedItemThenTheEventParams_anUnfilledOneSendsNothing() {
		// In the first call, section and url come from the feed item and count comes from the
		// params ("3"). In the second call, with no item, everything comes from the params, and
		// the count "many" is sent as "0". The third call has no section, so it sends nothing,
		// which gives two hits in all.
		TrackingEvent te = trackingEvent("%section%", "Open", "%url%", "%count%");
		FeedContent item = new FeedContent();
		item.strings = new HashMap<String, String>();
		item.strings.put("section", "Sport");
		item.strings.put("url", "http://item.example/");
		TrackingMinion.trackOnGA(te, event("openURL", "url", "http://param.example/", "count", "3"), item);
		TrackingMinion.trackOnGA(te, event("openURL", "section", "News", "url", "http://param.example/", "count", "many"), null);
		TrackingMinion.trackOnGA(te, event("openURL", "url", "http://param.example/"), null);

		assertEquals(before + 2, hits.size());
		assertHit(hits.get(before), "Sport", "Open", "http://item.example/", "3");
		assertHit(hits.get(before + 1), "News", "Open", "http://param.example/", "0");
	}

	@Test
	public void specialEventsFillEveryPlaceholderFromTheBundle_aMissingKeyIsEmpty() {
		// The first call fills every placeholder from the Bundle. The second call, with
		// EDITIONNAME removed, adds no hit to this list. The value "0" leaves &ev unset, so the
		// assertion expects null.
		TrackingEvent te = trackingEvent("Pages", "%EDITIONNAME%", "%PUBLICATIONNAME% page %PAGENUMBER%", "0");
		Bundle page = new Bundle();
		page.putString("EDITIONNAME", "10 December");
		page.putString("PUBLICATIONNAME", "Daily News");
		page.putString("PAGENUMBER", "2");
		TrackingMinion.trackSpecialOnGA(te, page);
		page.remove("EDITIONNAME");
		TrackingMinion.trackSpecialOnGA(te, page);

		assertEquals(before + 1, hits.size());
		assertHit(hits.get(before), "Pages", "10 December", "Daily News page 2", null);
	}

	@Test
	public void aPageSessionEndsThePreviousPageBeforeTheNextStarts() {
		// Page sessions go to a separate tracker. Starting page 2 sends an &sc end hit for page 1
		// and then a start hit for page 2, with &cd naming each page.
		TrackingMinion.trackPageSession("Reader - Daily News - 1");
		List<Map<String, String>> pages = TrackingSupport.pageHits();
		int first = pages.size();
		TrackingMinion.trackPageSession("Reader - Daily News - 2");

		assertEquals(first + 2, pages.size());
		assertEquals("end", pages.get(first).get("&sc"));
		assertEquals("Reader - Daily News - 1", pages.get(first).get("&cd"));
		assertEquals("start", pages.get(first + 1).get("&sc"));
		assertEquals("Reader - Daily News - 2", pages.get(first + 1).get("&cd"));
	}

	/**
	 * A null expected value means the hit has no such key.
	 */
	private static void assertHit(Map<String, String> hit, String category, String action, String label, String value) {
		assertEquals(category, hit.get("&ec"));
		assertEquals(action, hit.get("&ea"));
		assertEquals(label, hit.get("&el"));
		assertEquals(value, hit.get("&ev"));
	}

	/**
	 * Builds one provider's configuration holding a single event under code, in category Links,
	 * labelled %url% and with value 0.
	 */
	private static TrackingConfig config(String provider, String code) {
		TrackingConfig config = new TrackingConfig();
		config.provider = provider;
		config.events = new HashMap<String, TrackingEvent>();
		config.events.put(code, trackingEvent("Links", code, "%url%", "0"));
		return config;
	}

	private static TrackingEvent trackingEvent(String category, String action, String label, String value) {
		TrackingEvent te = new TrackingEvent();
		te.params = new HashMap<String, String>();
		te.params.put("Category", category);
		te.params.put("Action", action);
		te.params.put("Label", label);
		te.params.put("Value", value);
		return te;
	}

	/**
	 * params alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Event event(String actionType, String... params) {
		Event event = new Event();
		event.actionType = actionType;
		event.params = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			event.params.put(params[i], params[i + 1]);
		}
		return event;
	}
}
