/*
 * Hosts the reader fragment in the shared fragment activity, supplying its arguments and tag.
 */
package com.sollario.readersdkv3.activities.sections.reader;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.sollario.readersdkv3.activities.sections.sharedclasses.V3_Empty_Frag_Activity;

public class V3_Reader_Activity extends V3_Empty_Frag_Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes before
		// super.onCreate; it lets the action bar overlay the reader.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected Bundle getBundle() {
		return getIntent().getExtras().getBundle("readerBundle");
	}
	
	@Override
	protected Fragment getFragment() {
		return new V3_Reader_Fragment();
	}
	
	@Override
	protected String getFragmentID() {
		return "reader_tab";
	}
	
}
