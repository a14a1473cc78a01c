/*
 * Checks the image retriever against a file server. A broken download must report cancellation and
 * leave nothing that a second download would reuse, and a missing image must be reported once.
 * retrieve() runs the task synchronously and collects every call to the listener.
 */
package com.sollario.readersdkv3.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import testsupport.FileServer;

@RunWith(RobolectricTestRunner.class)
public class PS_AtexBitmapRetrieverTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final byte[] image = FileServer.file(6000);
	private FileServer server;

	@After
	public void stop() {
		server.stop();
	}

	// what the listener heard: the file's path, or "cancelled", each time it was called
	private List<String> retrieve(String path) {
		// The task's background work runs on the calling thread, and idling the main looper then
		// delivers its result before retrieve() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		List<String> heard = new ArrayList<String>();
		new PS_AtexBitmapRetriever(ctx, server.url(path), "png", new PS_AtexBitmapRetriever.AtexBitmapRetrieverListener() {
			public void finished(String filePath) {
				heard.add(filePath);
			}

			public void cancelled() {
				heard.add("cancelled");
			}
		}).execute();
		shadowOf(Looper.getMainLooper()).idle();
		return heard;
	}

	@Test
	public void anImageWhoseDownloadBrokeOffIsNotKeptAndIsDownloadedAgain() throws Exception {
		server = new FileServer(image);
		server.breaks = true;
		// Only "cancelled", once, with no path for the partial file.
		assertEquals(List.of("cancelled"), retrieve("/file"));
		server.breaks = false;
		List<String> heard = retrieve("/file");
		assertEquals(1, heard.size());
		// The second download brings the whole image, so the broken part was not kept as the
		// answer.
		assertArrayEquals(image, Files.readAllBytes(Paths.get(heard.get(0))));
	}

	@Test
	public void aMissingImageIsReportedOnce() throws Exception {
		server = new FileServer(image);
		// Exactly one call, a cancellation, with no path.
		assertEquals(List.of("cancelled"), retrieve("/missing"));
	}
}
