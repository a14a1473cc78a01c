/*
 * Tests PS_LastModifiedDownloader's outcomes. A 404 must reach the listener only as a failure, and
 * a cancelled download must leave LastModifiedManager's stored date for its URL as "0". Calls
 * records the listener callbacks in order; its methods are synchronized because they may run on
 * another thread. The second test uses the JDK's HttpServer to serve half a body and then hold the
 * response open on a latch.
 */
package com.sollario.infinity.concurrent.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.sollario.httputils.DownloaderException;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class PS_LastModifiedDownloaderTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Both tests download to this one file in the cache directory.
	 */
	private final String file = app.getCacheDir() + "/download.zip";

	/**
	 * Ignores progress and keeps finished and failed calls, in order, as strings.
	 */
	static class Calls implements PS_LastModifiedDownloader.PS_BinaryFileProgressListener {
		final List<String> calls = new ArrayList<String>();

		public void updateProgress(Integer step) {
		}

		public synchronized void finished() {
			calls.add("finished");
		}

		public synchronized void failed(DownloaderException ex) {
			calls.add("failed " + ex.error());
		}
	}

	@Test
	public void aDownloadTheServerLacksIsReportedFailedOnly() throws Exception {
		TestServer.start();
		Calls calls = new Calls();
		PS_LastModifiedDownloader downloader = new PS_LastModifiedDownloader(app, file, false, calls);
		downloader.downloadNow("http://localhost:8765/feeds/no-such-puzzle.zip");
		// Waits up to 10 seconds for the background work, then idles the main looper so that
		// callbacks posted there run. Exactly one failure with REQUEST_404 and no finished call is
		// expected.
		downloader.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[failed REQUEST_404]", calls.calls.toString());
	}

	@Test
	public void aCancelledDownloadKeepsNoDateSoTheNextRunFetchesItAgain() throws Exception {
		final CountDownLatch cancelled = new CountDownLatch(1);
		// Port 0 lets the system choose a free port.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/puzzle.zip", ex -> {
			ex.getResponseHeaders().set("Last-Modified", "Thu, 10 Dec 2026 06:00:00 GMT");
			// 8192 bytes are announced but only 4096 are sent before blocking for up to 10
			// seconds, so the cancel lands in the middle of the transfer.
			ex.sendResponseHeaders(200, 8192);
			OutputStream out = ex.getResponseBody();
			out.write(new byte[4096]);
			out.flush();
			try {
				cancelled.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			out.write(new byte[4096]);
			out.close();
		});
		http.start();
		try {
			String url = "http://localhost:" + http.getAddress().getPort() + "/puzzle.zip";
			final PS_LastModifiedDownloader downloader = new PS_LastModifiedDownloader(app, file, false, new Calls());
			downloader.downloadNow(url);
			// Waits until some bytes have reached the file, so the download is under way.
			Wait.until(() -> new File(file).length() > 0 ? "" : null);
			downloader.cancel(false);
			// The cancel does not interrupt the task; releasing the latch lets the server finish
			// its response so the task can end.
			cancelled.countDown();
			Wait.until(() -> downloader.getStatus() == AsyncTask.Status.FINISHED ? "" : null);
			// "0" means no Last-Modified date was kept, so the next run fetches the file again.
			assertEquals("0", LastModifiedManager.lastModified(app, url));
		} finally {
			// The server is stopped even when an assertion fails.
			http.stop(0);
		}
	}
}
