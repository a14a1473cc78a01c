package com.sollario.infinity.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DPSFragmentTest {

	/** A spread that the system recreates from its saved state shows its pages again. */
	@Test
	public void recreatedSpreadShowsItsPages() {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		DPSFragment spread = new DPSFragment();
		spread.pages = new ArrayList<ArrayList<ReaderPage>>();
		for (int section = 0; section < 2; section++) {
			ArrayList<ReaderPage> pages = new ArrayList<ReaderPage>();
			for (int i = 0; i <= section; i++) {
				ReaderPage page = new ReaderPage();
				page.pdfUrl = "";
				page.viewId = "0";
				pages.add(page);
			}
			spread.pages.add(pages);
		}
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, spread, "spread").commit();
		shadowOf(Looper.getMainLooper()).idle();

		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		DPSFragment restored = (DPSFragment) controller.get().getSupportFragmentManager().findFragmentByTag("spread");
		assertEquals(2, restored.verticalViewPager.getAdapter().getCount());
	}
}
