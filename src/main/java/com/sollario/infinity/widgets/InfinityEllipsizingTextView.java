package com.sollario.infinity.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * A multi-line label that shows as many lines as its height holds and ends the last one with an ellipsis
 */
public class InfinityEllipsizingTextView extends TextView {

    public InfinityEllipsizingTextView(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY && getLineHeight() > 0) {
            int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
            int lines = Math.max(1, height / getLineHeight());
            if (lines != getMaxLines()) {
                setMaxLines(lines);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
