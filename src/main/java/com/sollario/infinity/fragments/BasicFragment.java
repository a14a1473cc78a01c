/*
 * Base fragment that keeps the InfinityApplication of the activity it attaches to; application
 * stays null until onAttach has run.
 */
package com.sollario.infinity.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.sollario.infinity.InfinityApplication;

public class BasicFragment extends Fragment {

	public InfinityApplication application;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		application = (InfinityApplication) activity.getApplicationContext();
	}
}
