/*
 * Wraps a RecyclerView together with a centered black message drawn from the errors_notDownloaded
 * string. Both children are built once at construction, and the show and hide methods swap their
 * visibility so one is shown at a time.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinity.R;

public class InfinityRecyclerView extends RelativeLayout {
    /**
     * Both stay null in edit mode, since init only creates them outside it.
     */
    public RecyclerView recyclerView;
    public TextView textView;

    public InfinityRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public InfinityRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfinityRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Exceptions here are printed and swallowed, so a failure leaves the fields partly set instead
     * of failing construction.
     */
    protected void init(Context context) {
        try {
            if (!isInEditMode()) {
                recyclerView = new RecyclerView(context);
                RelativeLayout.LayoutParams recyclerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                recyclerView.setLayoutParams(recyclerParams);
                addView(recyclerView);

                textView = new TextView(context);
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                textParams.addRule(CENTER_IN_PARENT, 1);
                textView.setText(context.getString(R.string.errors_notDownloaded));
                textView.setLayoutParams(textParams);
                textView.setTextColor(Color.BLACK);
                addView(textView);
                // The message starts hidden; the list fills the whole layout and shows by default.
                textView.setVisibility(GONE);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Posting the change to the view's queue lets this be called from any thread; the swap runs
     * later on the UI thread, not immediately.
     */
    public void hideNotAvailableOffline() {
        try {
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    recyclerView.setVisibility(VISIBLE);
                    textView.setVisibility(GONE);
                }
            };
            this.post(runner);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Mirror of hideNotAvailableOffline, posted the same way, hiding the list and showing the
     * message.
     */
    public void showNotAvailableOffline() {
        try {
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    recyclerView.setVisibility(GONE);
                    textView.setVisibility(VISIBLE);
                }
            };
            this.post(runner);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
