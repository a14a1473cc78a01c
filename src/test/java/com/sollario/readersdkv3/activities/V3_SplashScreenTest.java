package com.sollario.readersdkv3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.tabs.V3_TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.start.Host;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class V3_SplashScreenTest {

	@Test
	public void splashLoadsTheEditionsAndOpensTheArchive() throws Exception {
		ShadowLog.stream = System.out;
		TestServer.start();
		Host host = new Host();
		host.start(new Intent(RuntimeEnvironment.getApplication(), V3_SplashScreen.class));
		host.settle(20000);
		System.out.println("TOP " + host.top() + "\n" + host.screenText() + TestServer.start().requests + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof V3_TabActivity);
		GridView grid = (GridView) host.top().findViewById(R.id.grid);
		assertEquals(2, grid.getAdapter().getCount());
		assertTrue(host.screenText().contains("Daily News, 10 December 2026"));
	}
}
