/*
 * Supplies one VerticalFragment per page of a single vertical page list. Each fragment receives
 * copies of this adapter's public settings, navigation listeners and page details. The up and down
 * flags are computed from the page's index, while the left and right flags come from the caller.
 * The fields must be set before fragments are requested, because each value is copied when its
 * fragment is created.
 */
package com.sollario.infinity.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.sollario.infinity.reader.fragments.VerticalFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

public class VerticalAdapter extends FragmentStatePagerAdapter {

	/**
	 * These fields are read only inside getItem, so a change reaches only fragments created after
	 * it.
	 */
	public float screenDensity;
	public ArrayList<ReaderPage> pages;
	public int horizontalPosition;
	public String editionGuid;
	public String publicationGuid;
	
	public boolean canGoLeft;
	public boolean canGoRight;
	
	public boolean isDoublePaged;
	
	public View.OnClickListener goLeftListener;
	public View.OnClickListener goRightListener;
	public View.OnClickListener goUpListener;
	public View.OnClickListener goDownListener;
	
	public View.OnClickListener pageClickListener;

	public VerticalAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		return pages != null ? pages.size() : 0;
	}

	/**
	 * Called when the pager needs a fragment for this position; it copies every setting into a
	 * fresh fragment.
	 */
	@Override
	public Fragment getItem(int index) {
		Fragment fragment = null;
		try{
			final ReaderPage page = pages.get(index);
			fragment = new VerticalFragment();
			VerticalFragment vFragment = ((VerticalFragment)fragment);
			vFragment.screenDensity = screenDensity;
			vFragment.horizontalPosition = horizontalPosition;
			vFragment.isDoublePaged = isDoublePaged;
			vFragment.canGoLeft = canGoLeft;
			vFragment.canGoRight = canGoRight;
			// With 3 pages, index 2 gives canGoDown false (2 < 2 fails) and index 0 gives canGoUp
			// false, so only the middle page can move both ways.
			vFragment.canGoDown = index < pages.size()-1;
			vFragment.canGoUp = index > 0;
			vFragment.goLeftListener = goLeftListener;
			vFragment.goRightListener = goRightListener;
			vFragment.goUpListener = goUpListener;
			vFragment.goDownListener = goDownListener;
			vFragment.viewId = page.viewId;
			vFragment.pdfUrl = page.pdfUrl;
			vFragment.editionGuid = editionGuid;
			vFragment.publicationGuid = publicationGuid;
			vFragment.pid = page.pageIdentifier;
			vFragment.pageClickListener = pageClickListener;
		}catch(Exception ex){
			ex.printStackTrace();
			fragment = null;
		}
		return fragment;
	}
}
