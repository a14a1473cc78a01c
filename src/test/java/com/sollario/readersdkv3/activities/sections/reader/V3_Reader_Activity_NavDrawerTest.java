/*
 * Checks that the reader's bars, once hidden, come back when the navigation drawer slides open,
 * even after the activity has been recreated as on a rotation. The activity is built straight from
 * an intent carrying an edition bundle and then recreated. The test waits until its spinner is
 * gone, hides the bars through the reader fragment, and finally calls the drawer's slide callback.
 */
package com.sollario.readersdkv3.activities.sections.reader;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sollario.readersdkv3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.TestServer;
import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class V3_Reader_Activity_NavDrawerTest {

	@Test
	public void afterARotationTheDrawerSlidingOpenShowsTheShownReadersHiddenBars() throws Exception {
		TestServer.start();
		Bundle edition = new Bundle();
		edition.putString("eGuid", "dn-2026-12-10");
		edition.putString("pageCount", "2");
		edition.putString("pubGuid", "daily-news");
		edition.putString("editionName", "Daily News, 10 December 2026");
		edition.putString("pubName", "Daily News");
		ActivityController<V3_Reader_Activity_NavDrawer> controller = Robolectric.buildActivity(V3_Reader_Activity_NavDrawer.class,
				new Intent(RuntimeEnvironment.getApplication(), V3_Reader_Activity_NavDrawer.class).putExtra("readerBundle", edition)).setup();
		// recreate() tears the activity down and builds a new one, so the fragment and drawer
		// checked below are the ones rebuilt after the change.
		controller.recreate();
		V3_Reader_Activity_NavDrawer reader = controller.get();
		// While the spinner is still visible the condition gives null rather than false.
		Wait.until(() -> reader.findViewById(R.id.progress_spinner).getVisibility() == View.GONE ? true : null);

		((V3_Reader_Fragment) reader.getSupportFragmentManager().findFragmentByTag("reader_tab")).showHideBars();
		// Hiding the bars through the fragment leaves the seek layout gone before the drawer
		// moves.
		assertEquals(View.GONE, reader.findViewById(R.id.reader_seek_layout).getVisibility());
		// A slide offset of 0.5, half open, is enough to bring the hidden seek layout back to
		// visible.
		reader.drawerSlide(null, 0.5f);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_seek_layout).getVisibility());
	}
}
