/*
 * Runs the three HTTP retriever tasks against a local HttpServer, whose status and body each test
 * sets through serve(), and checks what reaches the listener and what lands in the application's
 * file cache. run() waits for a task's background work and then drains the main looper, so the
 * callbacks have arrived before the asserts read them. A single Got records every callback and is
 * cleared as each new task is built. The test calls fileParsedCorrectly and fileDidNotParse
 * itself, as the app's parser would after a download.
 */
package com.sollario.httputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.sollario.infinity.InfinityApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PS_HttpRetrieverTest {
	/**
	 * Shared by all tests and started once; binding to port 0 lets the system pick a free port,
	 * which setUp reads back into the URL.
	 */
	private static HttpServer server;
	/**
	 * Volatile because the server's handler thread reads code and body while the test thread
	 * writes them through serve().
	 */
	private static volatile int code;
	private static volatile String body;

	private InfinityApplication app;
	private String url;
	private final Got got = new Got();

	/**
	 * Implements all three listener interfaces, so one recorder serves every retriever; each field
	 * holds the value from the last matching callback.
	 */
	static class Got implements PS_HttpRetrieverV25.HttpRetrieverListenerV25, PS_HttpRetrieverV2.HttpRetrieverListenerV2,
			PS_HttpRetriever.HttpRetrieverListener {
		String data;
		boolean fromCache, cancelled;
		DownloaderException error;

		public void finished(String d, boolean c) {
			data = d;
			fromCache = c;
		}

		public void finished(String d) {
			data = d;
		}

		public void failed(DownloaderException e) {
			error = e;
		}

		public void cancelled() {
			cancelled = true;
		}

		/**
		 * Resets data and error only, not fromCache or cancelled. It returns this so it can be
		 * passed straight into a retriever's constructor.
		 */
		Got clear() {
			data = null;
			error = null;
			return this;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every path gets the current code and body, with the body's byte count as the content
		// length.
		server.createContext("/", ex -> {
			byte[] b = body.getBytes("UTF-8");
			ex.sendResponseHeaders(code, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		app = (InfinityApplication) RuntimeEnvironment.getApplication();
		// The URL is also the cache key that fileExists checks; a test can append to it to get a
		// URL with no cached copy.
		url = "http://localhost:" + server.getAddress().getPort() + "/feed?updated=1";
		serve(200, "v1");
	}

	private static void serve(int status, String text) {
		code = status;
		body = text;
	}

	/**
	 * get() blocks until the background work ends and throws after ten seconds; idling the main
	 * looper afterwards runs whatever the task posted there, such as the listener callbacks.
	 */
	private static <T extends AsyncTask<Void, ?, ?>> T run(T task) throws Exception {
		task.execute();
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return task;
	}

	private PS_HttpRetrieverV25 normal() {
		return new PS_HttpRetrieverV25(app, url, "feeds", true, got.clear());
	}

	/**
	 * The seven-argument constructor with the two extra flags set is the mode that, in the first
	 * test, answers from the cache even when the server has newer content.
	 */
	private PS_HttpRetrieverV25 cacheMode() {
		return new PS_HttpRetrieverV25(app, url, "feeds", true, true, true, got.clear());
	}

	private void goOffline() {
		// A null active network makes the ConnectivityManager report the device as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	// A download is cached only once parsed, where the app looks for it; cache mode serves it, normal mode does not.
	@Test
	public void cachesParsedDownloadAndServesItInCacheMode() throws Exception {
		PS_HttpRetrieverV25 task = run(normal());
		assertEquals("v1", got.data);
		assertFalse(got.fromCache);
		// The download has been handed to the listener but is not cached yet; it is only stored
		// once fileParsedCorrectly is called.
		assertFalse(app.fileExists(url));
		task.fileParsedCorrectly(app, url, "feeds", false);
		assertTrue(app.fileExists(url));

		serve(200, "v2");
		run(cacheMode());
		assertEquals("v1", got.data);
		assertTrue(got.fromCache);
		run(normal());
		assertEquals("v2", got.data);
		assertFalse(got.fromCache);
	}

	@Test
	public void offlineServesCachedCopyOrFailsWithoutOne() throws Exception {
		run(normal()).fileParsedCorrectly(app, url, "feeds", false);
		serve(200, "v2");
		goOffline();
		// Offline, the cached v1 is returned even though the server now serves v2.
		run(normal());
		assertEquals("v1", got.data);
		assertTrue(got.fromCache);

		url += "&other=1";
		// The new URL has no cached copy, so going offline leaves no data and a
		// BADDOWNLOAD_NOCACHE error.
		run(normal());
		assertEquals(null, got.data);
		assertEquals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE, got.error.error());
	}

	@Test
	public void notParsedGivesCachedCopyElseFails() throws Exception {
		run(normal()).fileParsedCorrectly(app, url, "feeds", false);

		// a fresh download that did not parse: the cached copy is handed back and kept
		serve(200, "bad");
		PS_HttpRetrieverV25 task = run(normal());
		assertEquals("bad", got.data);
		got.clear();
		// The false flag marks the unparsed content as a fresh download, so the cached v1 is sent
		// to the listener in its place. The looper must be idled again because that callback is
		// posted.
		task.fileDidNotParse(app, url, "feeds", false, true, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("v1", got.data);
		assertTrue(got.fromCache);
		assertTrue(app.fileExists(url));

		// a cached copy that did not parse is dropped, and there is no other
		task = run(cacheMode());
		got.clear();
		// The true flag marks the unparsed content as the cached copy, so it is deleted and no
		// fallback is left.
		task.fileDidNotParse(app, url, "feeds", true, true, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE, got.error.error());
		assertFalse(app.fileExists(url));

		// a failed download: its code, then the callers' fallback finds no cached copy
		serve(404, "");
		task = run(normal());
		assertEquals(DownloaderException.ERROR.REQUEST_404, got.error.error());
		assertEquals(404, got.error.getHttpCode());
		got.clear();
		// The cached copy was deleted in the previous step, so this fallback ends in
		// BADDOWNLOAD_NOCACHE.
		task.fileDidNotParse(app, url, "feeds", false, true, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE, got.error.error());
	}

	// V2 hands the failure to failed(), the first retriever to cancelled().
	@Test
	public void failuresReachTheOtherRetrieversListeners() throws Exception {
		serve(500, "");
		run(new PS_HttpRetrieverV2(app, url, got.clear()));
		assertEquals(DownloaderException.ERROR.REQUEST_OTHERHTTPCODE, got.error.error());
		assertEquals(500, got.error.getHttpCode());
		// Got is not cleared here, so data is still null from before the V2 run; the first
		// retriever reports the 500 through cancelled().
		run(new PS_HttpRetriever(app, url, got));
		assertTrue(got.cancelled);
		assertEquals(null, got.data);
	}
}
