/*
 * Runs PS_UnZipper on zip archives built in a temporary folder and checks the extracted files and
 * the order of listener calls. unzip() starts the task, waits up to ten seconds for its background
 * part, then idles the main looper so posted callbacks have been delivered. The Calls listener
 * records each call and fails the test if any arrives off the main thread.
 */
package com.sollario.httputils.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PS_UnZipperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Progress bar callbacks are ignored; only error, total, current and finished are recorded, in
	 * arrival order.
	 */
	static class Calls implements PS_UnZipper.PS_UnZipListener {
		final List<String> calls = new ArrayList<String>();
		Exception error;

		private void add(String call) {
			assertTrue("on the main thread", Looper.getMainLooper().isCurrentThread());
			calls.add(call);
		}

		public void unZipError(Exception ex) {
			error = ex;
			add("error");
		}

		public void progressBarUpdate(int progress) {
		}

		public void progressBarMax(int max) {
		}

		public void finishedSuccessfully() {
			add("finished");
		}

		public void setTotal(int total) {
			add("total " + total);
		}

		public void setCurrent(int current) {
			add("current " + current);
		}
	}

	/**
	 * zipName has no ".zip" ending and is relative to baseDir, and destDir ends in a slash, as the
	 * first test shows.
	 */
	private Calls unzip(String zipName, String baseDir, String destDir) throws Exception {
		Calls calls = new Calls();
		PS_UnZipper unZipper = new PS_UnZipper(zipName, baseDir, destDir, calls);
		unZipper.unzip();
		unZipper.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return calls;
	}

	// As InfinityEditionDownloader calls it: baseDir + "/zips/<pub>/<edition>" + ".zip" into a folder.
	@Test
	public void unzipsIntoFolderAndReportsOnMainThread() throws Exception {
		File zip = new File(tmp.getRoot(), "zips/pub/ed.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("1.pdf"));
			out.write("page one".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("thumbs/1.png"));
			out.write("thumb".getBytes(StandardCharsets.UTF_8));
		}
		File dest = new File(tmp.getRoot(), "pdfs/pub/ed/");

		// Root plus "/zips/pub/ed" plus ".zip" is the archive written above. The entry in a
		// subfolder checks that thumbs/ is created under dest.
		Calls calls = unzip("/zips/pub/ed", tmp.getRoot().toString(), dest + "/");

		// For two entries, total 2 comes first, then current 0 before any entry and one current
		// call after each entry (1, 2), then finished.
		assertEquals("[total 2, current 0, current 1, current 2, finished]", calls.calls.toString());
		assertEquals("page one", new String(Files.readAllBytes(new File(dest, "1.pdf").toPath()), StandardCharsets.UTF_8));
		assertEquals("thumb", new String(Files.readAllBytes(new File(dest, "thumbs/1.png").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void missingZipReportsError() throws Exception {
		// With no archive, only one error call is made: no total, current or finished.
		Calls calls = unzip("/none", tmp.getRoot().toString(), tmp.getRoot() + "/out/");
		assertEquals("[error]", calls.calls.toString());
		assertNotNull(calls.error);
	}
}
