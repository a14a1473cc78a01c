/*
 * Tests that PuzzleView, when a puzzle zip fails to download, hides its progress bar and loads the
 * offline_puzzle string into its WebView. The lambda gives Wait.until a non-null value only once
 * the bar is GONE. After that, the data of the last loadDataWithBaseURL call is compared with the
 * string.
 */
package com.sollario.infinity.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.sollario.infinity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class PuzzleViewTest {

	@Test
	public void aPuzzleThatFailsToDownloadShowsItsFallbackPageInPlaceOfTheSpinner() throws Exception {
		TestServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final PuzzleView puzzle = new PuzzleView(activity);
		activity.setContentView(puzzle);
		puzzle.loadPuzzle("http://localhost:8765/feeds/no-such-puzzle.zip");
		Wait.until(() -> puzzle.progressBar.getVisibility() == View.GONE ? "" : null);
		assertEquals(activity.getString(R.string.offline_puzzle), shadowOf(puzzle.webView).getLastLoadDataWithBaseURL().data);
	}
}
