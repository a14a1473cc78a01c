/*
 * Configures the inherited search screen: merges the launching intent's extras into the base
 * bundle, and lazily creates one InfinitySearchFragment that later calls reuse.
 */
package com.sollario.infinity.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sollario.infinity.reader.fragments.InfinitySearchFragment;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_SearchableActivity;

public class InfinityReaderSearchActivity extends V3_SearchableActivity {

	@Override
	protected Bundle getBundle(){
		Bundle returnBundle = super.getBundle();
		Bundle bundle = getIntent().getExtras();
		// putAll runs last, so extras overwrite same-named keys from the base bundle.
		if(bundle != null)
			returnBundle.putAll(bundle);
		return returnBundle;
	}

	@Override
	protected Fragment getFragment() {
		if(searchFrag == null){
			searchFrag = new InfinitySearchFragment();  
		}
		return searchFrag;
	}
}
