/*
 * Checks that the bitmap retriever answers its listener on the UI thread, both for a downloaded
 * image and for a missing one. retrieve() keeps the first answer and the thread it came on, then
 * waits for it.
 */
package com.sollario.readersdkv3.download;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.FileServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class PS_BitmapRetrieverTest {
	// a 1x1 PNG
	private final byte[] png = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	/**
	 * The test's own thread, which the listener's thread must match.
	 */
	private final Thread ui = Thread.currentThread();
	private FileServer server;

	@After
	public void stop() {
		server.stop();
	}

	// the listener's first answer (the bitmap, or "cancelled"), once it is checked to have come on the UI thread
	private Object retrieve(String path) throws Exception {
		// heard[0] holds the thread of the first call and heard[1] its answer; the synchronized
		// method keeps a later call from overwriting them.
		Object[] heard = {null, null};
		new PS_BitmapRetriever(server.url(path), new PS_BitmapRetriever.BitmapRetrieverListener() {
			public void finished(Bitmap image) {
				heard(image);
			}

			public void cancelled() {
				heard("cancelled");
			}

			private synchronized void heard(Object answer) {
				if (heard[0] == null) { // the first call
					heard[1] = answer;
					heard[0] = Thread.currentThread();
				}
			}
		}).execute();
		// Waits until a call has arrived, then requires that it came on the UI thread.
		assertSame(ui, Wait.until(() -> heard[0]));
		return heard[1];
	}

	@Test
	public void aDownloadedBitmapReachesTheListenerOnTheUiThread() throws Exception {
		server = new FileServer(png);
		assertNotNull((Bitmap) retrieve("/file"));
	}

	@Test
	public void aFailedDownloadReachesTheListenerOnTheUiThread() throws Exception {
		server = new FileServer(png);
		// assertSame holds because both strings are the same literal, so it also shows the answer
		// came from cancelled().
		assertSame("cancelled", retrieve("/missing"));
	}
}
