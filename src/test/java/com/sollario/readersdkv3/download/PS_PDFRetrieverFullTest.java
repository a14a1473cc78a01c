/*
 * Checks downloading a whole edition as one PDF. A paused download resumes from the bytes it
 * already has while the server's copy is unchanged, and starts again once it counts as changed. An
 * edition the server lacks stays paused, and a file sent without its length is saved whole. The
 * helpers build an edition, run the manager's download synchronously and read back the saved file.
 * They fake an interruption by writing a partial file and pausing the edition in the store.
 */
package com.sollario.readersdkv3.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.V3_Application;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.PublisherServer;
import testsupport.FileServer;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PS_PDFRetrieverFullTest {
	private final V3_Application app = (V3_Application) RuntimeEnvironment.getApplication();
	private final PS_EditionDataSource store = app.getDownloadManager().getEditionDataSource();

	/**
	 * The guid doubles as the edition's name, and the page count is 2.
	 */
	private PS_Edition edition(String guid) {
		PS_Edition edition = new PS_Edition();
		edition.editionguid = guid;
		edition.pubguid = "daily-news";
		edition.name = guid;
		edition.pubName = "Daily News";
		edition.date = "2026-12-10";
		edition.pages = "2";
		return edition;
	}

	// downloads the edition, or resumes its paused download, to its end
	private byte[] download(PS_Edition edition) throws Exception {
		app.getDownloadManager().downloadEdition(edition, app);
		shadowOf(Looper.getMainLooper()).idle();
		File file = new File(app.getFullEditionPath(edition.editionguid));
		// null when no file was written.
		return file.exists() ? Files.readAllBytes(file.toPath()) : null;
	}

	// the download was interrupted after its first 600 bytes, here all 'x'
	private byte[] interrupt(String guid) throws Exception {
		byte[] part = new byte[600];
		Arrays.fill(part, (byte) 'x');
		// Replaces the saved file with only the 600-byte part, so a resume has to keep these
		// bytes.
		Files.write(new File(app.getFullEditionPath(guid)).toPath(), part);
		store.pauseDownload(guid);
		return part;
	}

	@Test
	public void aPausedDownloadResumesFromItsPartWhileTheEditionIsUnchangedElseStartsAgain() throws Exception {
		PublisherServer server = TestServer.start();
		// Each download task runs synchronously on this thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		byte[] whole = Files.readAllBytes(new File(server.data, "static/zip/dn-2026-12-10/edition.pdf").toPath());
		PS_Edition edition = edition("dn-2026-12-10");
		assertArrayEquals(whole, download(edition));
		// State 4 after a complete download; the restarted download below must reach it again.
		assertEquals(4, store.getEdition("dn-2026-12-10").download_state);

		byte[] part = interrupt("dn-2026-12-10");
		// The expected file keeps the 600 'x' bytes and takes the rest of the server's file from
		// byte 600 on: for a file of length L, bytes 0 to 599 are 'x' and 600 to L-1 match the
		// whole file. A download that started over would differ in the first 600.
		byte[] resumed = Arrays.copyOf(part, whole.length);
		System.arraycopy(whole, part.length, resumed, part.length, whole.length - part.length);
		assertArrayEquals(resumed, download(edition));

		interrupt("dn-2026-12-10");
		// An older last-modified date makes the stored edition differ from the server's, so the
		// part is dropped and the whole file downloaded.
		store.setLastModifiedDate("dn-2026-12-10", "Thu, 01 Jan 2026 00:00:00 GMT");
		assertArrayEquals(whole, download(edition));
		assertEquals(4, store.getEdition("dn-2026-12-10").download_state);

		// an edition the server lacks stays paused
		download(edition("dn-1999-01-01"));
		// State 1 stays because nothing could be fetched.
		assertEquals(1, store.getEdition("dn-1999-01-01").download_state);
	}

	@Test
	public void anEditionSentWithoutItsLengthIsSavedWhole() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		byte[] whole = FileServer.file(6000);
		FileServer server = new FileServer(whole);
		// The retriever is wired by hand: its URL and save path come from the overridden
		// application, and the store is the real one.
		File file = new File(app.getFilesDir(), "pdfs/daily-news/dn-2026-12-11/full.pdf");
		PS_PDFRetrieverFull retriever = new PS_PDFRetrieverFull();
		retriever.setApplication(new V3_Application() {
			@Override
			public String getFullPDFLocation(String editionGuid) {
				return server.url("/file");
			}

			@Override
			public String getFullEditionPath(String editionGuid) {
				return file.getPath();
			}
		});
		// Only the guid is set on the edition model.
		PS_EditionModel edition = new PS_EditionModel();
		edition.guid = "dn-2026-12-11";
		retriever.setEdition(edition);
		retriever.setEditionDataSource(store);
		boolean[] finished = {false};
		retriever.setProgressListener(new V3_Listeners.ProgressListener() {
			public void updateProgress(Integer progress) {
			}

			public void finished() {
				finished[0] = true;
			}

			public void interupted() {
			}
		});
		retriever.execute();
		shadowOf(Looper.getMainLooper()).idle();
		// The server is stopped only after the looper has delivered the result, and before the
		// checks.
		server.stop();
		assertTrue(finished[0]);
		assertArrayEquals(whole, Files.readAllBytes(file.toPath()));
	}
}
