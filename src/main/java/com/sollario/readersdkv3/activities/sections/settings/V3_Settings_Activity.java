/*
 * Shows V3_SettingsFragment as the whole content of a titled activity.
 */
package com.sollario.readersdkv3.activities.sections.settings;

import android.app.Activity;
import android.os.Bundle;

import com.sollario.readersdkv3.R;

public class V3_Settings_Activity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_settings);

		// Only on first creation; after a restore the framework adds back the saved fragment, and
		// replacing it would throw away its restored state.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new V3_SettingsFragment()).commit();
	}
}
