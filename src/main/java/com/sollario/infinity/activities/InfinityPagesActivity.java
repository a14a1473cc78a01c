/*
 * Supplies the inherited pages screen with an InfinityPagesFragment, creating a new fragment on
 * every getFragment call.
 */
package com.sollario.infinity.activities;

import android.support.v4.app.Fragment;

import com.sollario.infinity.reader.fragments.InfinityPagesFragment;
import com.sollario.readersdkv3.activities.sections.reader.pages.V3_Pages_Activity;

public class InfinityPagesActivity extends V3_Pages_Activity {

		@Override
		protected Fragment getFragment() {
	        return new InfinityPagesFragment();  
		}
}
