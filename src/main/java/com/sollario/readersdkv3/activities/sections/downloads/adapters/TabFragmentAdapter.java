/*
 * Feeds a ViewPager from a tab fragment list owned by the caller, and each tab gives its own page
 * title. The list is held by reference, not copied, so count, items and titles follow its current
 * contents.
 */
package com.sollario.readersdkv3.activities.sections.downloads.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.sollario.readersdkv3.components.V3_TabFragment;

import java.util.ArrayList;

public class TabFragmentAdapter extends FragmentPagerAdapter {
	private ArrayList<V3_TabFragment> tabs;

	public TabFragmentAdapter(FragmentManager fm, ArrayList<V3_TabFragment> tabs) {
		super(fm);
		this.tabs = tabs;
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the stored fragment instance itself, so a position always maps to the same
		// fragment object.
		return tabs.get(position);
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabs.get(position).getFragmentTitle();
	}
}
