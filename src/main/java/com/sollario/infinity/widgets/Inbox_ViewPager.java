/*
 * A ViewPager subclass that only forwards both standard constructors to ViewPager and adds no
 * behavior of its own.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class Inbox_ViewPager extends ViewPager {
    public Inbox_ViewPager(Context context) {
        super(context);
    }

    public Inbox_ViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }
}
