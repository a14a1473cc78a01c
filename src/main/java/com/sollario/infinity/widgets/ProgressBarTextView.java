/*
 * Stacks a horizontal ProgressBar and a centred TextView, both filling the view, so the text is
 * drawn over the bar. Both are public fields. Callers set the progress and the text on them
 * directly and must keep the two in step.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A horizontal progress bar with its percentage written over it
 */
public class ProgressBarTextView extends RelativeLayout {

    public ProgressBar progressBar;
    public TextView textView;

    public ProgressBarTextView(Context context) {
        super(context);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Max 100 lets callers pass a percentage straight to setProgress.
        progressBar.setMax(100);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
