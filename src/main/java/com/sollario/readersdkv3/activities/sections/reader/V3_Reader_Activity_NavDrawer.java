/*
 * Hosts the reader fragment inside the navigation-drawer activity layout returned by
 * getContentView. onCreate requests an overlaid action bar and then lets the base activity build
 * itself. It then places the reader fragment in the tab content frame under a fixed tag, unless a
 * fragment with that tag is already attached. Drawer slide events go to the fragment found by that
 * tag. The settings entry opens the settings activity, and the other menu entries do nothing.
 */
package com.sollario.readersdkv3.activities.sections.reader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.sections.settings.V3_Settings_Activity;
import com.sollario.readersdkv3.activities.tabs.V3_NavigationActivity;

public class V3_Reader_Activity_NavDrawer extends V3_NavigationActivity {
	private V3_Reader_Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android only accepts window feature requests before a content view is set, so this call
		// must come before super.onCreate.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);
		Bundle bundle = getBundle();
        String FRAGMENT_ID = getFragmentID();
        // This local shadows the field of the same name; getFragment fills that field lazily.
        Fragment fragment = getFragment();

        //Show Reader Fragment replacing frame
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragmentToFind = fm.findFragmentByTag(FRAGMENT_ID);
        // After a configuration change the fragment manager restores the tagged fragment itself,
        // so adding another one here would stack two readers in the frame.
        if(fragmentToFind == null){
            // The fragment gets arguments only when the intent carried a "readerBundle".
            if(bundle != null)
                fragment.setArguments(bundle);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.tab_content_frame, fragment, FRAGMENT_ID);
            transaction.commit();
        }
	}

	@Override
	protected int getContentView() {
		return R.layout.v3_reader_navdrawer;
	}

	@Override
	protected void settingsClicked() {
		//Launch settings activity
		Intent settings = new Intent(this, V3_Settings_Activity.class);
		startActivity(settings);
	}
	@Override
	protected void archiveClicked() {

	}
	@Override
	protected void downloadsClicked() {

	}
	
	@Override
	protected void latestEditionClicked() {
	
	}


    /**
     * Called when an onDrawerSlide event occurs; forwards it to the reader fragment.
     * @param drawerView the object returned to the onDrawerSlide listener
     * @param slideOffset the argument passed to the onDrawerSlide listener
     */
    @Override
    protected void drawerSlide(View drawerView, float slideOffset){
        ((V3_Reader_Fragment)getSupportFragmentManager().findFragmentByTag(getFragmentID())).drawerSlide(drawerView, slideOffset);
    }
	
	
	protected Bundle getBundle() {
		// The launching intent must carry extras, or getExtras() returns null and this call
		// throws; the nested bundle itself may be absent.
		return getIntent().getExtras().getBundle("readerBundle");
	}
	
	protected Fragment getFragment() {
		// The fragment is created once per activity instance, and later calls return that same
		// object.
		if(fragment == null)
			fragment = new V3_Reader_Fragment();
		return fragment;
	}
	
	protected String getFragmentID() {
		return "reader_tab";
	}

	
}
