/*
 * Tests that PageDownloader writes a page PDF into the app's files dir and reports the outcome
 * through its ProgressListener. A FileServer is built before each test and stopped after it, and
 * its sendsLength and breaks flags choose how the body is sent. download() runs one download and
 * waits until a callback has set the result, so the test can check that result and then the file
 * on disk.
 */
package com.sollario.infinity.reader.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sollario.readersdkv3.components.V3_Listeners;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.FileServer;
import testsupport.Wait;

/** A page's PDF from a server that sends it whole, without its length (chunked), or cut off. */
@RunWith(RobolectricTestRunner.class)
public class PageDownloaderTest {
	/**
	 * The bytes the server serves are also what each downloaded file is compared against, so they
	 * are built once for the class.
	 */
	private static final byte[] PAGE = FileServer.file(5000);
	private FileServer server;

	@Before
	public void startServer() throws Exception {
		server = new FileServer(PAGE);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void aPageWithoutALengthIsDownloadedWhole() throws Exception {
		// The server's flags are left as they were built, and the test name expects this response
		// to come without a length.
		assertEquals("finished", download());
		assertArrayEquals(PAGE, Files.readAllBytes(page().toPath()));
	}

	@Test
	public void aCutOffPageFailsAndIsDownloadedAgain() throws Exception {
		// Each pass sends a cut-off body, first with a Content-Length and then chunked, and then
		// retries with a whole body. The string cut labels any failing assertion with its case.
		for (boolean withLength : new boolean[] {true, false}) {
			String cut = withLength ? "cut with its length" : "cut chunked";
			server.sendsLength = withLength;
			server.breaks = true;
			assertEquals(cut, "interupted", download());
			// A whole response with its length on the same file path checks that a retry after the
			// failure still completes with every byte.
			server.sendsLength = true;
			server.breaks = false;
			assertEquals(cut, "finished", download());
			assertArrayEquals(cut, PAGE, Files.readAllBytes(page().toPath()));
			// Deleting the page makes the next pass begin with no file on disk.
			page().delete();
		}
	}

	private File page() {
		// The path is the files dir, then pdfs, and then the three ids that download() passes to
		// PageDownloader.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdfs/daily-news/dn-2026-12-10/pid");
	}

	private String download() throws Exception {
		// A one-element array lets the anonymous listener store a result that this method reads,
		// since captured locals must be effectively final.
		final String[] result = new String[1];
		new PageDownloader("daily-news", "dn-2026-12-10", "pid", RuntimeEnvironment.getApplication(), new V3_Listeners.ProgressListener() {
			public void updateProgress(Integer progress) {
			}

			public void finished() {
				result[0] = "finished";
			}

			public void interupted() {
				result[0] = "interupted";
			}
		}).execute(server.url("/file"));
		// The result stays null until finished() or interupted() runs, because updateProgress
		// never sets it.
		return Wait.until(() -> result[0]);
	}
}
