/*
 * Starts V3_SplashScreen against the local test server and lets the Host run until things settle.
 * It then checks that the top activity is V3_TabActivity with a two-item edition grid, along with
 * the whole screen text. The last check reads the second publication's first edition from the
 * publications the application loaded.
 */
package com.sollario.readersdkv3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.tabs.V3_TabActivity;
import com.sollario.readersdkv3.core.V3_Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.start.Host;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class V3_SplashScreenTest {

	@Test
	public void splashLoadsTheEditionsAndOpensTheArchive() throws Exception {
		TestServer.start();
		Host host = new Host();
		host.start(new Intent(RuntimeEnvironment.getApplication(), V3_SplashScreen.class));
		host.settle(20000);
		assertTrue(host.top() instanceof V3_TabActivity);
		GridView grid = (GridView) host.top().findViewById(R.id.grid);
		assertEquals(2, grid.getAdapter().getCount());
		// The two edition titles are the grid's two items, and Archive follows them on screen.
		assertEquals("Daily News, 10 December 2026\nDaily News, 9 December 2026\nArchive\n", host.screenText());
		assertEquals("wr-2026-12-07", ((V3_Application) host.top().getApplication()).publications.get(1).editions.get(0).editionguid);
	}
}
