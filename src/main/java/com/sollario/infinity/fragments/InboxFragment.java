/*
 * Shows the stored push notifications as pages of a ViewPager and tells the host activity which
 * page is selected. onAttach takes the activity as the ListSelectorCallback. onActivityCreated
 * reads the notifications, builds the adapter and listens for page changes. Each change forwards
 * the position to the callback and records it in ViewPagerIndex. displayNotification and
 * notifyViewPager use the pager and adapter set up there, so they depend on onActivityCreated
 * having run.
 */
package com.sollario.infinity.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.R;
import com.sollario.infinity.components.adapters.InboxViewPagerAdapter;
import com.sollario.infinity.utils.PushSaveLoad;
import com.sollario.infinity.widgets.Inbox_ViewPager;

import java.util.ArrayList;

import org.json.JSONObject;

public class InboxFragment extends Fragment {

    public Inbox_ViewPager mViewPager;    
    private InboxViewPagerAdapter mPagerAdapter;
    private ArrayList<JSONObject> mNotifications;
    private ListSelectorCallback mListSelectorCallback;
    /**
     * The last page selected by the user or by displayNotification. It starts at 0 and is only
     * written by onPageSelected.
     */
    public int ViewPagerIndex = 0;
	
	public InboxFragment() {}
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_inbox, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is the layout returned by onCreateView, which runs before this callback.
        mViewPager = (Inbox_ViewPager) getView().findViewById(R.id.inbox_viewpager);        
        
        // If reading the file or building the adapter fails, the error is only printed and the
        // pager is left with no adapter.
        try{
			mNotifications = PushSaveLoad.readPushFile(getActivity());
			mPagerAdapter = new InboxViewPagerAdapter(getActivity(),mNotifications, getActivity().getSupportFragmentManager());
	        mViewPager.setAdapter(mPagerAdapter);
	        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {	 
	            @Override
	            public void onPageSelected(int position) {
	            	Log.d("Marlow","I am on page " + position);
	            	// The callback was set in onAttach, which runs before onActivityCreated.
	            	mListSelectorCallback.updateList(position);	            	
	            	ViewPagerIndex = position;
	            }	 
	            @Override
	            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {	            	
	            }	 
	            @Override
	            public void onPageScrollStateChanged(int state) {
	            }
	        });
        }catch(Exception e){
        	e.printStackTrace();
        }

    }
	
	public interface ListSelectorCallback{
		public void updateList(int position);
	}
	
	/**
	 * The cast throws ClassCastException when the activity does not implement
	 * ListSelectorCallback, so any host activity must implement it.
	 */
	@Override
	public void onAttach(Activity activity) {
	     super.onAttach(activity);
	     //Verify that the activity has implemented
	     mListSelectorCallback = (ListSelectorCallback) activity;
	}
	
	public void displayNotification(int index){
		// The jump is made without animation. If the index differs from the current page,
		// onPageSelected fires and the host list is updated.
		mViewPager.setCurrentItem(index, false);
	}
	
	
	
	public void notifyViewPager(ArrayList<JSONObject> notifications){
		// Replaces the adapter's list before notifyDataSetChanged so that the pager rebuilds its
		// pages from the new data.
		mPagerAdapter.objects = notifications;
		mPagerAdapter.notifyDataSetChanged();
	}
	
}
