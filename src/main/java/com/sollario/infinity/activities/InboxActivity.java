package com.sollario.infinity.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sollario.infinity.fragments.InboxFragment;

/**
 * Shows the saved push notifications, one per page
 */
public class InboxActivity extends FragmentActivity implements InboxFragment.ListSelectorCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new InboxFragment()).commit();
		}
	}

	@Override
	public void updateList(int position) {
		//No list beside the pager here, so nothing to select
	}
}
