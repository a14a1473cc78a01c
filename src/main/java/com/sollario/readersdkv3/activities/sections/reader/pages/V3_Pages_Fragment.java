/*
 * Shows a grid of page thumbnails for one edition and hands the tapped page back to the activity
 * that opened it. onCreate reads the edition id and page count from the fragment arguments. After
 * the activity is created, setupViews builds the grid with V3_Pages_Adapter and sets its column
 * count from orientation and tablet size. A tap stores the 1-based page and the edition id as the
 * activity result, then finishes the activity.
 */
package com.sollario.readersdkv3.activities.sections.reader.pages;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.core.V3_Application;

public class V3_Pages_Fragment extends Fragment{
	protected String eGuid;
	protected V3_Application application;
	protected int pageCount;
	protected GridView gv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (V3_Application) getActivity().getApplication();
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.title_pages));
		}
		Bundle bundle = getArguments();
		if (bundle != null) {
			eGuid = bundle.getString("eGuid");
			// pageCount arrives as a string and is parsed here, so a non-numeric value throws
			// NumberFormatException; with no arguments, eGuid stays null and pageCount 0.
			pageCount = Integer.parseInt(bundle.getString("pageCount"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.v3_grid_frag, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup runs here rather than in onCreateView because setupViews reads getView(), which is
		// only non-null after onCreateView has returned.
		setupViews();
	}
	
	private void setupViews () {
		gv = (GridView) getView().findViewById(R.id.grid);
		setGVOrientation();
		V3_Pages_Adapter adapter = new V3_Pages_Adapter(getActivity(), eGuid, pageCount);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				clickedItem(pos);
			}
		});
	}
	
	protected void clickedItem (int position) {
		try {
			Intent returnIntent = new Intent();
			// Grid positions start at 0, so tapping the first cell returns position 1.
			returnIntent.putExtra("position",position+1);
			returnIntent.putExtra("eGuid",eGuid);
			getActivity().setResult(Activity.RESULT_OK,returnIntent);   
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Runs even if building the result throws, so the activity closes either way; after an
			// exception it closes without the result set.
			finishActivity();
		}
	}
	
	protected void finishActivity () {
		getActivity().finish();
	}
	
	private void setGVOrientation () {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			//### Portrait
			int number = 2;
			// isMidTab is checked before isXLargeTab, so if both were true the mid-size counts
			// win: 3 columns in portrait, 4 in landscape.
			if (application.isMidTab) {
				number = 3;
			} else if (application.isXLargeTab) {
				number = 4;
			}
			gv.setNumColumns(number);
		} else {
			//### Landscape
			int number = 3;
			if (application.isMidTab) {
				number = 4;
			} else if (application.isXLargeTab) {
				number = 5;
			}
			gv.setNumColumns(number);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// gv is null until setupViews has run, so a configuration change before then leaves the
		// column count to setupViews.
		if (gv != null) {
			setGVOrientation();
		}
	}
}
