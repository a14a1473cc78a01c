/*
 * Tests that DPSFragment and HorizontalFragment rebuild their pager after the activity holding
 * them is recreated. recreated() adds a fragment under the tag "pages", lets the main looper run
 * the transaction, recreates the activity and then looks the tag up again. The fragment it returns
 * is therefore the one the fragment manager restored, not the one passed in. The page lists are
 * set on each fragment before it is added.
 */
package com.sollario.infinity.reader.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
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

	/** A spread or a section that the system recreates from its saved state shows its pages again. */
	@Test
	public void recreatedSpreadShowsItsPages() {
		DPSFragment spread = new DPSFragment();
		// A spread holds one page list per section, here two sections of one and two pages. The
		// restored adapter should count sections (2), not pages (3).
		spread.pages = new ArrayList<ArrayList<ReaderPage>>();
		for (int section = 0; section < 2; section++) {
			spread.pages.add(pages(section + 1));
		}
		assertEquals(2, ((DPSFragment) recreated(spread)).verticalViewPager.getAdapter().getCount());

		HorizontalFragment section = new HorizontalFragment();
		section.pages = pages(3);
		assertEquals(3, ((HorizontalFragment) recreated(section)).verticalViewPager.getAdapter().getCount());
	}

	private static ArrayList<ReaderPage> pages(int count) {
		ArrayList<ReaderPage> pages = new ArrayList<ReaderPage>();
		for (int i = 0; i < count; i++) {
			ReaderPage page = new ReaderPage();
			// Each page gets only pdfUrl and viewId, and its other fields keep their defaults.
			page.pdfUrl = "";
			page.viewId = "0";
			pages.add(page);
		}
		return pages;
	}

	private static Fragment recreated(Fragment fragment) {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "pages").commit();
		// commit() only schedules the add, so the looper is idled to attach the fragment before
		// the activity is recreated.
		shadowOf(Looper.getMainLooper()).idle();

		controller.recreate();
		// The looper is idled again so the recreated activity has restored its fragments before
		// the lookup by tag.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get().getSupportFragmentManager().findFragmentByTag("pages");
	}
}
