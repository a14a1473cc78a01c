/*
 * A tab bar button that inflates its own layout and exposes the image and label views it contains.
 * Callers such as addTab set the network image and text on them after construction.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.sollario.infinity.R;

public class TabViewButton extends RelativeLayout {

    public NetworkImageView imageView;
    public TextView textView;

    public TabViewButton(Context context) {
        super(context);
        init(context);
    }

    public TabViewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TabViewButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        // In edit mode, or if inflation or a lookup throws, imageView and textView can stay null,
        // because the failure is only printed.
        if(!isInEditMode()) {
            try {
                LayoutInflater inflater = LayoutInflater.from(context);
                // attachToRoot is true, so the inflated views become children of this
                // RelativeLayout and the findViewById calls below search them.
                inflater.inflate(R.layout.view_tabbar_button, this, true);

                imageView = (NetworkImageView) findViewById(R.id.tabButton_image);
                textView = (TextView) findViewById(R.id.tabButton_text);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
