/*
 * Checks the drawer's first four sections, and that both a cover and the drawer's Latest edition
 * item open the reader on the matching edition. The reader is finished between the two so that the
 * drawer of the same tab activity can be used again.
 */
package com.sollario.readersdkv3.activities.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.V3_SplashScreen;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.start.Host;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class V3_TabActivityTest {

	@Test
	public void drawerListsTheSectionsAndACoverOrTheLatestEditionOpensTheReader() throws Exception {
		TestServer.start();
		Host host = new Host();
		host.start(new Intent(RuntimeEnvironment.getApplication(), V3_SplashScreen.class));
		host.settle(20000);
		V3_TabActivity tabs = (V3_TabActivity) host.top();
		ListView drawer = (ListView) tabs.findViewById(R.id.left_drawer);
		String sections = "";
		// Reads the first four items straight from the adapter, adding a comma after each one.
		for (int i = 0; i < 4; i++) {
			sections += drawer.getAdapter().getItem(i) + ",";
		}
		assertEquals("Archive,Latest edition,Downloads,Settings,", sections);

		((GridView) tabs.findViewById(R.id.grid)).performItemClick(null, 1, 0);
		// Cover 1 is the older edition, so its subtitle differs from the one that Latest edition
		// opens.
		host.settle(10000);
		assertTrue(host.top() instanceof V3_Reader_Activity);
		assertEquals("Daily News, 9 December 2026", host.top().getActionBar().getSubtitle());
		host.top().finish();
		// Drawer position 1 is Latest edition.
		drawer.performItemClick(null, 1, 0);
		host.settle(10000);
		assertEquals("Daily News, 10 December 2026", host.top().getActionBar().getSubtitle());
	}
}
