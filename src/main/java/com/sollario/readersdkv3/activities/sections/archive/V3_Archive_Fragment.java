/*
 * Shows the archive of editions as a grid of covers and passes each tapped position to the hosting
 * activity. onAttach keeps the activity as the cover listener, onCreate caches the application and
 * sets the action bar title, and onActivityCreated builds the grid over the application's
 * editions. The column count depends on orientation and the application's tablet flags, and is
 * recomputed when the configuration changes.
 */
package com.sollario.readersdkv3.activities.sections.archive;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.sections.archive.adapters.V3_Archive_Adapter;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.core.V3_Application;

public class V3_Archive_Fragment extends Fragment
{
	/**
	 * Stays null until setupViews runs, which is why onConfigurationChanged checks it before use.
	 */
	protected GridView gv;

	protected V3_Application application;

	protected V3_Listeners.OnCoverSelectedListener mCallback;

	// Container Activity must implement this interface
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// A failed cast is rethrown with the activity's name in the message, so attaching to a
			// wrong activity fails here instead of on the first tap.
			mCallback = (V3_Listeners.OnCoverSelectedListener) activity;

		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnCoverSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Cached here because setupViews later reads the edition list and tablet flags from it.
		application = ((V3_Application) getActivity().getApplication());

        setABTitle();
        setABSubTitle();
    }

    /**
     * Protected hook, so a subclass can show a different title.
     */
    protected void setABTitle() {
        getActivity().getActionBar().setTitle(R.string.title_archive);
    }

    /**
     * Left empty so a subclass can add a subtitle.
     */
    protected void setABSubTitle() {

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The false argument leaves attaching the view to the fragment manager.
		View rootView = inflater.inflate(R.layout.v3_archive_frag, container, false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Skips building the grid when the activity is already closing.
		if(!getActivity().isFinishing()) {
			setupViews();
		}
	}

	private void setupViews() {
		gv = (GridView) this.getView().findViewById(R.id.grid);

		// Set number of columns for the current orientation
		setGVOrientation();

		V3_Archive_Adapter adapter = new V3_Archive_Adapter(getActivity(), application.getEditions());
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id)
			{
				// Grid positions match indices in the application's edition list; the row id is
				// ignored.
				mCallback.onCoverItemSelected(position);
			}
		});
	}

	private void setGVOrientation() {
		int Orientation = this.getResources().getConfiguration().orientation;

		if (Orientation == Configuration.ORIENTATION_PORTRAIT) {

			int number = 2;

			// isMidTab is checked before isXLargeTab, so if both are set a portrait phone-size
			// default of 2 becomes 3, not 4.
			if(application.isMidTab) {
				number = 3;
			}else if(application.isXLargeTab) {
				number = 4;
			}

			gv.setNumColumns(number);

		}else {
			// Any orientation other than portrait gets one column more than the portrait case for
			// the same device flags, e.g. 5 on an extra-large tablet.
			int number = 3;
			if(application.isMidTab) {
				number = 4;
			}else if(application.isXLargeTab) {
				number = 5;
			}

			gv.setNumColumns(number);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (gv != null) {
			setGVOrientation();
		}
	}

}
