package com.sollario.infinity.reader.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sollario.readersdkv3.components.V3_Listeners;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Wait;

/** A page's PDF from a server that sends it whole, without its length (chunked), or cut off. */
@RunWith(RobolectricTestRunner.class)
public class PageDownloaderTest {
	private static final byte[] PAGE = new byte[5000];
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		new Random(7).nextBytes(PAGE);
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/page.pdf", ex -> {
			ex.sendResponseHeaders(200, PAGE.length);
			ex.getResponseBody().write(PAGE);
			ex.close();
		});
		server.createContext("/chunked.pdf", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(PAGE);
			ex.close();
		});
		server.createContext("/cut.pdf", ex -> { // the connection drops after 3000 bytes
			boolean chunked = ex.getRequestURI().getQuery() != null;
			ex.sendResponseHeaders(200, chunked ? 0 : PAGE.length);
			ex.getResponseBody().write(PAGE, 0, 3000);
			ex.getResponseBody().flush();
			throw new RuntimeException("connection lost");
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void aPageWithoutALengthIsDownloadedWhole() throws Exception {
		assertEquals("finished", download("/chunked.pdf"));
		assertArrayEquals(PAGE, Files.readAllBytes(page().toPath()));
	}

	@Test
	public void aCutOffPageFailsAndIsDownloadedAgain() throws Exception {
		for (String cut : new String[] {"/cut.pdf", "/cut.pdf?chunked"}) {
			assertEquals(cut, "interupted", download(cut));
			assertEquals(cut, "finished", download("/page.pdf"));
			assertArrayEquals(cut, PAGE, Files.readAllBytes(page().toPath()));
			page().delete();
		}
	}

	private File page() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "pdfs/daily-news/dn-2026-12-10/pid");
	}

	private String download(String path) throws Exception {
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
		}).execute("http://localhost:" + server.getAddress().getPort() + path);
		return Wait.until(() -> result[0]);
	}
}
