/*
 * Shows one fragment supplied by the subclass, together with its arguments and a tag. onCreate
 * adds the fragment into R.id.content only when no fragment with that tag exists yet.
 */
package com.sollario.readersdkv3.activities.sections.sharedclasses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.sollario.readersdkv3.R;

/**
 * An activity showing the single fragment that its subclass gives, with the subclass's bundle as arguments.
 */
public abstract class V3_Empty_Frag_Activity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v3_frag_activity);

		FragmentManager fm = getSupportFragmentManager();
		// The lookup by tag keeps a restored fragment after recreation, and getFragment and
		// getBundle are then not called.
		if (fm.findFragmentByTag(getFragmentID()) == null) {
			Fragment fragment = getFragment();
			Bundle bundle = getBundle();
			// A null bundle leaves the fragment without arguments.
			if (bundle != null)
				fragment.setArguments(bundle);
			// The lookup above finds the fragment by this tag, so getFragmentID must return the
			// same value on every call.
			fm.beginTransaction().replace(R.id.content, fragment, getFragmentID()).commit();
		}
	}

	protected abstract Fragment getFragment();

	protected abstract Bundle getBundle();

	protected abstract String getFragmentID();
}
