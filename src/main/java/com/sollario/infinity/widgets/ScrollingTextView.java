/*
 * Places one TextView inside a LinearLayout that is this scroll view's single child, so text too
 * long for the view can be scrolled. Every constructor runs the same init step, and that step does
 * nothing in the layout editor preview.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class ScrollingTextView extends ScrollView {

    protected LinearLayout childContainer;
    public TextView textView;

    public ScrollingTextView(Context context) {
        super(context);
        init(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        // Outside edit mode only, so preview code must not expect childContainer or textView to
        // exist.
        if(!isInEditMode()) {
            try {
                if(childContainer == null){
                    childContainer = new LinearLayout(context);
                }
                if(textView == null){
                    textView = new TextView(context);
                }

                // ScrollView accepts a single direct child, so the container is added only when no
                // child is present yet.
                if(getChildCount() == 0){
                    addView(childContainer);
                }

                childContainer.addView(textView);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
