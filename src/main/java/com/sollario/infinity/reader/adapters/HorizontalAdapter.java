/*
 * Supplies a horizontal pager with one fragment per page group. It builds a DPSFragment in
 * double-paged mode and a HorizontalFragment otherwise, handing each the shared navigation and
 * page listeners, the publication and edition identifiers, and its own position. Callers assign
 * the public fields before the pager requests items. Created fragments are kept in
 * registeredFragments keyed by position until destroyItem removes them.
 */
package com.sollario.infinity.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.fragments.DPSFragment;
import com.sollario.infinity.reader.fragments.HorizontalFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

public class HorizontalAdapter extends FragmentStatePagerAdapter {
	
	
	public boolean isDoublePaged;
	
	public View.OnClickListener goLeftListener;
	public View.OnClickListener goRightListener;
	public View.OnClickListener goUpListener;
	public View.OnClickListener goDownListener;
	
	/**
	 * Outer index is the horizontal position; each entry holds lists of pages, all passed to a
	 * double-paged fragment, while single mode uses only the first list.
	 */
	public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
	
	public View.OnClickListener pageClickListener;

    public ViewPager.OnPageChangeListener verticalPageChangeListener;

	public String publicationGuid;
	public String editionGuid;
	
	public SparseArray<BasicFragment> registeredFragments = new SparseArray<BasicFragment>();
	
	
	public HorizontalAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		// A null pageGroups reports zero items, so the pager shows nothing until data is assigned.
		return pageGroups != null ? pageGroups.size() : 0;
	}

	@Override
	public Fragment getItem(int index) {
		BasicFragment fragment = null;
		try{
			if(isDoublePaged){
				fragment = new DPSFragment();
				DPSFragment dFragment = ((DPSFragment)fragment);
				dFragment.pages = pageGroups.get(index);
				dFragment.pageClickListener = pageClickListener;
				dFragment.verticalPageChangeListener = verticalPageChangeListener;
				
				// With three groups, index 0 can only go right, index 2 only left, and index 1
				// both.
				dFragment.canGoRight = index < pageGroups.size()-1;
				dFragment.canGoLeft = index > 0;
				
				dFragment.goLeftListener = goLeftListener;
				dFragment.goRightListener = goRightListener;
				dFragment.goUpListener = goUpListener;
				dFragment.horizontalPosition = index;
				dFragment.goDownListener = goDownListener;
				dFragment.editionGuid = editionGuid;
				dFragment.publicationGuid = publicationGuid;
				dFragment.isDoublePaged = true;
			}else{
				fragment = new HorizontalFragment();
				HorizontalFragment hFragment = ((HorizontalFragment)fragment);

                hFragment.verticalPageChangeListener = verticalPageChangeListener;

				hFragment.pageClickListener = pageClickListener;
				
				hFragment.editionGuid = editionGuid;
				hFragment.horizontalPosition = index;
				hFragment.publicationGuid = publicationGuid;
				
				// An empty group throws here, and the catch below turns that into a null return.
				hFragment.pages = pageGroups.get(index).get(0);
				hFragment.canGoRight = index < pageGroups.size()-1;
				hFragment.canGoLeft = index > 0;
				
				hFragment.goLeftListener = goLeftListener;
				hFragment.goRightListener = goRightListener;
				hFragment.goUpListener = goUpListener;
				hFragment.goDownListener = goDownListener;
			}

			// Put replaces any earlier fragment recorded for the same position.
			registeredFragments.put(index, fragment);
		}catch(Exception ex){
			// Any failure while configuring the fragment is printed and getItem returns null
			// instead of rethrowing.
			ex.printStackTrace();
			fragment = null;
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing the entry first leaves the map holding only fragments the pager still keeps.
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}
}
