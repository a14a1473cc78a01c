/*
 * Checks the single-page retriever. A page sent without its length is saved complete, and a page
 * whose download broke off is not reported finished and comes whole on the next try. retrieve()
 * points the application's page URL at a file server, runs the task synchronously and answers
 * whether the listener's finished() was called. saved() reads the file from its expected path.
 */
package com.sollario.readersdkv3.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import testsupport.FileServer;

@RunWith(RobolectricTestRunner.class)
public class PS_PDFPageRetrieverTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final byte[] page = FileServer.file(6000);
	private FileServer server;

	@After
	public void stop() {
		server.stop();
	}

	// downloads page 1 of an edition; answers whether the retriever reported it finished
	private boolean retrieve() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		PS_Edition edition = new PS_Edition();
		edition.editionguid = "dn-2026-12-10";
		// Only the page URL is replaced; the rest of the application is left as it is.
		V3_Application application = new V3_Application() {
			@Override
			public String getPDFUrl(String editionGuid, int pageNumber) {
				return server.url("/file");
			}
		};
		boolean[] finished = {false};
		new PS_PDFPageRetriever(edition, 1, ctx, application, new V3_Listeners.ProgressListener() {
			public void updateProgress(Integer progress) {
			}

			public void finished() {
				finished[0] = true;
			}

			public void interupted() {
			}
		}).execute();
		shadowOf(Looper.getMainLooper()).idle();
		return finished[0];
	}

	private byte[] saved() throws Exception {
		// Pages are saved as pdf, edition guid, page number plus .pdf under the app's files
		// folder, here page 1.
		return Files.readAllBytes(new File(ctx.getFilesDir(), "pdf/dn-2026-12-10/1.pdf").toPath());
	}

	@Test
	public void aPageSentWithoutItsLengthIsSavedWhole() throws Exception {
		server = new FileServer(page);
		assertTrue(retrieve());
		assertArrayEquals(page, saved());
	}

	@Test
	public void aPageWhoseDownloadBrokeOffIsDownloadedAgain() throws Exception {
		server = new FileServer(page);
		server.breaks = true;
		// A broken download must not count as finished.
		assertFalse(retrieve());
		server.breaks = false;
		assertTrue(retrieve());
		// The bytes equal the page exactly, so nothing from the broken try is left in the file.
		assertArrayEquals(page, saved());
	}
}
