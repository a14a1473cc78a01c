package com.sollario.infinity.components.viewmaker.minions;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.helpers.TrackingConfigurationDownloader;

import java.util.List;
import java.util.Map;

import testsupport.Wait;

/** For tests: the tracking configuration set up as the start does it, and the hits TrackingMinion's trackers sent. */
public class TrackingSupport {

	public static void setUp(InfinityApplication app) throws Exception {
		app.trackingConfigs = null;
		TrackingConfigurationDownloader downloader = new TrackingConfigurationDownloader();
		downloader.application = app;
		downloader.downloadTrackingConfig();
		Wait.until(() -> app.trackingConfigs);
	}

	public static List<Map<String, String>> hits() {
		return TrackingMinion.googleAnalytics.tracker.sentHits;
	}

	public static List<Map<String, String>> pageHits() {
		return TrackingMinion.googleAnalytics.pageTracker.sentHits;
	}
}
