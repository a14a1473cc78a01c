/*
 * Hosts the search fragment in the shared empty-fragment activity, supplying the fragment, its
 * arguments and its tag through the base class hooks.
 */
package com.sollario.readersdkv3.activities.sections.reader.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sollario.readersdkv3.activities.sections.sharedclasses.V3_Empty_Frag_Activity;

public class V3_SearchableActivity extends V3_Empty_Frag_Activity {
	protected V3_Search_Fragment searchFrag;
	
	@Override
	protected Fragment getFragment() {
		// Created lazily and kept, so repeated calls return the same fragment instance.
		if (searchFrag == null) {
			searchFrag = new V3_Search_Fragment();
		}
		return searchFrag;
	}

	@Override
	protected Bundle getBundle() {
		Bundle extras = getIntent().getExtras();
		// Stays null when the launching intent has no extras, which leaves the fragment with its
		// empty-string defaults.
		Bundle bundle = null;
		if (extras != null) {
			bundle = new Bundle();
			bundle.putString("query", extras.getString("query"));
			bundle.putString("eGuid", extras.getString("eGuid"));
		}
		return bundle;
	}
	
	@Override
	protected String getFragmentID () {
		return "search_frag";
	}
}
