package com.sollario.infinity.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderViewTest {

	/** A reader view that its template gives no colour keeps the reader's own colour for its thumbnail highlight. */
	@Test
	public void readerWithoutATemplateColourKeepsItsOwn() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ReaderView view = new ReaderView(activity);
		activity.setContentView(view);
		// Idling the main looper lets the reader fragment attach and build its thumbnail adapter.
		shadowOf(Looper.getMainLooper()).idle();
		// #0099ff is the reader's own highlight, kept when the template gives none.
		assertEquals("#0099ff", view.readerFragment.thumbnailGroupAdapter.highlightColour);
	}
}
