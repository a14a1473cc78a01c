package com.sollario.readersdkv3.core;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that ends its (possibly spanned) text with an ellipsis when it needs more than its maximum lines.
 */
public class EllipsizingTextView extends TextView {
	private static final String ELLIPSIS = "\u2026";

	private int maxLines = Integer.MAX_VALUE;

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxLines = getMaxLines(); // the layout's maxLines, set by super before the field's initializer ran
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		this.maxLines = maxLines;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Layout layout = getLayout();
		if (layout == null || layout.getLineCount() <= maxLines)
			return;

		// Cut the text at the end of the last line shown, then shorten it until the ellipsis fits too
		CharSequence text = getText();
		// The offset where the last allowed line ends; lines are indexed from 0.
		int end = layout.getLineEnd(maxLines - 1);
		SpannableStringBuilder cut;
		do {
			// Each pass drops one more character before the ellipsis. With maxLines 2 and line two
			// ending at 80, it tries 80 characters, then 79, and so on, until the text fits or end
			// reaches 0.
			cut = new SpannableStringBuilder(text, 0, end--).append(ELLIPSIS);
		} while (end > 0 && new StaticLayout(cut, getPaint(), layout.getWidth(), Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), false).getLineCount() > maxLines);
		// Measures again with the cut text. On that pass the line count is within maxLines, so the
		// early return ends it.
		setText(cut);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
