/*
 * Checks that the search result summary cuts a long text to its layout's three lines and ends it
 * with an ellipsis character.
 */
package com.sollario.readersdkv3.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View.MeasureSpec;

import com.sollario.readersdkv3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // lays out text as a device does
public class EllipsizingTextViewTest {
	@Test
	public void aTextLongerThanTheLayoutsMaximumLinesEndsWithAnEllipsis() {
		Context ctx = RuntimeEnvironment.getApplication();
		// the search result row's summary, at most 3 lines in its layout
		EllipsizingTextView summary = (EllipsizingTextView) LayoutInflater.from(ctx)
				.inflate(R.layout.ps_search_box_lv_item, null).findViewById(R.id.tv_summary);
		// Ten copies of the sentence run far past three lines at the width used below.
		summary.setText("a page of the edition that says much more than three lines can hold ".repeat(10));
		// An exact width of 400 and an unspecified height leave the line limit as the only thing
		// that cuts the text.
		summary.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// U+2026 is the single ellipsis character, not three dots.
		assertTrue(summary.getText().toString().endsWith("\u2026"));
		assertEquals(3, summary.getLayout().getLineCount());
	}
}
