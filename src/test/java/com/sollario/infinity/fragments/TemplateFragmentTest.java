/*
 * Checks that a template screen opened with no active network shows none of its views, and that it
 * fills in once the network is back and its template download is run again.
 */
package com.sollario.infinity.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.open;
import static testsupport.Screens.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.sollario.infinity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.start.Host;

@RunWith(RobolectricTestRunner.class)
public class TemplateFragmentTest {

	@Test
	public void aScreenThatCouldNotComeOfflineLoadsOnceOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Clearing the active network makes the shadowed connectivity manager report offline, so
		// the label is expected to be absent. The NetworkInfo read just before is kept so it can
		// be put back.
		shadowOf(cm).setActiveNetworkInfo(null);
		Host host = open("types");
		assertNull(view(host, "lbl"));

		// The earlier NetworkInfo is restored, the fragment is found in the activity's fragment
		// container, and its download is called directly before the expected label text is
		// checked.
		shadowOf(cm).setActiveNetworkInfo(network);
		TemplateFragment screen = (TemplateFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.activity_fragmentContainer);
		screen.downloadTemplateJson();
		host.settle(10000);
		assertEquals("Label: centred, bordered", ((TextView) view(host, "lbl")).getText().toString());
	}
}
