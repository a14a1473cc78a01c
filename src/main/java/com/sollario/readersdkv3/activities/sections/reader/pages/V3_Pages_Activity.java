package com.sollario.readersdkv3.activities.sections.reader.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sollario.readersdkv3.activities.sections.sharedclasses.V3_Empty_Frag_Activity;

public class V3_Pages_Activity  extends V3_Empty_Frag_Activity {
	
	//### Sets-up and returns class specific fragment
	@Override
	protected Fragment getFragment() {
		return new V3_Pages_Fragment();
	}

	//### Bundle information being sent to Fragment
	@Override
	protected Bundle getBundle() {
		return getIntent().getExtras().getBundle("pagesBundle");
	}
	
	@Override
	protected String getFragmentID () {
		return "pages_frag";
	}
}
