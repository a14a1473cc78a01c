/*
 * Extends InfinityWebView, forwarding every constructor's arguments unchanged, and declares a
 * cacheDir field that none of this class's code sets.
 */
package com.sollario.infinity.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

public class MiniFlipView extends InfinityWebView {
    protected String cacheDir;

    public MiniFlipView(Context context) {
        super(context);
    }

    public MiniFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MiniFlipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Suppresses lint's API-level warning for this constructor, which passes privateBrowsing on to
     * the parent.
     */
    @SuppressLint("NewApi")
    public MiniFlipView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing){
        super(context, attrs, defStyle, privateBrowsing);
    }
}
