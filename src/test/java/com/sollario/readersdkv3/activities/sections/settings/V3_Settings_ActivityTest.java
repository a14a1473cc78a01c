/*
 * Opens settings from the drawer in a build without payments and checks its list: clearing
 * application data, with its size, sending feedback by mail and opening the terms. A 2048-byte
 * file placed in the cache gives a size to show and something to clear.
 */
package com.sollario.readersdkv3.activities.sections.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.sollario.readersdkv3.R;
import com.sollario.readersdkv3.activities.V3_SplashScreen;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.start.Host;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class V3_Settings_ActivityTest {

	@Test
	public void settingsWithoutPaymentsClearTheCacheMailFeedbackAndOpenTheTerms() throws Exception {
		TestServer.start();
		Host host = new Host();
		host.start(new Intent(RuntimeEnvironment.getApplication(), V3_SplashScreen.class));
		host.settle(20000);
		// 2048 bytes show as 2KB in the summary of the clear item.
		Files.write(new File(host.top().getCacheDir(), "cached.pdf").toPath(), new byte[2048]);
		((ListView) host.top().findViewById(R.id.left_drawer)).performItemClick(null, 3, 0);
		// Drawer position 3 is Settings, so the settings activity is on top after this settles.
		host.settle(5000);
		Activity settings = host.top();
		assertEquals("Clear all application data\nClear all application data (2KB)\nSend feedback\nTerms and conditions\nPrivacy policy\nFAQ\nSettings\n",
				host.screenText());

		ListView prefs = (ListView) settings.findViewById(android.R.id.list);
		prefs.performItemClick(null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming with the dialog's positive button is what clears the data; the list alone
		// does not.
		host.settle(2000);
		assertEquals("Application data cleared", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(settings.getCacheDir(), "cached.pdf").exists());
		// The summary is refreshed after clearing and shows a size of 0B.
		assertTrue(host.screenText().contains("(0B)"));

		prefs.performItemClick(null, 1, 0);
		host.settle(1000);
		prefs.performItemClick(null, 2, 0);
		host.settle(1000);
		// Each item sends one intent, collected in order: the feedback mail first and the terms
		// link second.
		assertArrayEquals(new String[] {"feedback@publisher.example"}, host.outside.get(0).getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(settings.getString(R.string.v3_terms_url), host.outside.get(1).getDataString());
	}
}
