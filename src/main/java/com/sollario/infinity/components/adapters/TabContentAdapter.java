/*
 * Supplies one TemplateFragment per tab button and caches it in registeredFragments by position,
 * so the fragment is built and its template download started once per position for this adapter.
 * The public tabs and viewChangeListener fields must be set before the pager first asks for pages.
 * getCount reads tabs directly, and each button's tag must be a Tab whose url becomes the
 * fragment's templateUrl.
 */
package com.sollario.infinity.components.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.Tab;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.widgets.TabViewButton;

import java.util.ArrayList;

public class TabContentAdapter extends FragmentStatePagerAdapter {
    public ArrayList<TabViewButton> tabs;
    public Listeners.ViewChangeListener viewChangeListener;
    protected SparseArray<TemplateFragment> registeredFragments = new SparseArray<>();

    public TabContentAdapter(FragmentManager fm){
        super(fm);
    }
    @Override
    public Fragment getItem(int pos) {
        TemplateFragment myFragment=null;
        try {
            myFragment = registeredFragments.get(pos);
            if (null == myFragment) {
                Bundle arguments = new Bundle();
                myFragment = TemplateFragment.newInstance(arguments);
                myFragment.viewChangeListener = viewChangeListener;
                TabViewButton srcT = tabs.get(pos);
                Tab tabInfo = (Tab) srcT.getTag();
                myFragment.templateUrl = tabInfo.url;
                // The template download starts here, when the page is first requested, before the
                // pager attaches the fragment.
                myFragment.downloadTemplateJson();
                registeredFragments.put(pos, myFragment);
            }
        }catch (Exception ex){ex.printStackTrace();myFragment=null;}
        return myFragment;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

}
