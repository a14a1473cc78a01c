/*
 * Checks that ImageListDownloader passes over a URL whose Volley cache entry is still fresh and
 * goes on to fetch the next one from the stub server. Both URLs are pushed onto the downloader's
 * stack with the cached one on top, so it is taken first.
 */
package com.sollario.infinity.concurrent;

import com.android.volley.Cache;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;

import java.util.Stack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PublisherServer;
import testsupport.TestServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class ImageListDownloaderTest {

	@Test
	public void anImageStillFreshInTheCacheIsPassedOverAndTheNextIsFetched() throws Exception {
		final PublisherServer server = TestServer.start();
		final int first = server.requests.size();
		// The queue is set up on the cache directory before its cache is read and written below.
		RequestQueueSingleton.getInstance().initalizeQueue(RuntimeEnvironment.getApplication().getCacheDir().getAbsolutePath());
		String cached = "http://localhost:8765/API/get_image.aspx?eid=dn-2026-12-10";
		String next = "http://localhost:8765/API/get_image.aspx?eid=dn-2026-12-09";
		Cache cache = RequestQueueSingleton.getInstance().getRequestQueue().getCache();
		Cache.Entry fresh = new Cache.Entry();
		fresh.data = new byte[] {1};
		// ttl and softTtl are both set an hour ahead, so the entry counts as fresh.
		fresh.ttl = fresh.softTtl = System.currentTimeMillis() + 3600000;
		cache.put(cached, fresh);
		// Removing next from the cache makes sure that only a real request can satisfy the wait
		// below.
		cache.remove(next); // the queue and its cache outlive earlier tests' starts

		ImageListDownloader images = new ImageListDownloader();
		images.downloads = new Stack<String>();
		images.downloads.push(next);
		images.downloads.push(cached);
		images.doDownload();
		// Looks only at the requests made since first, and waits until the uncached image's path
		// appears among them.
		Wait.until(() -> server.requests.subList(first, server.requests.size())
				.contains("/API/get_image.aspx?eid=dn-2026-12-09") ? "" : null);
	}
}
