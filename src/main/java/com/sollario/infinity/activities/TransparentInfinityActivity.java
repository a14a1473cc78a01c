/*
 * Subclasses InfinityActivity, changing only the layout resource that getLayout returns.
 */
package com.sollario.infinity.activities;

import com.sollario.infinity.R;

public class TransparentInfinityActivity extends InfinityActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_transparent;
    }
}
