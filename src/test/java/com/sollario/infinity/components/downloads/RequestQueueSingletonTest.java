/*
 * Checks that RequestQueueSingleton reports a download asked for while offline only to the
 * listener that asked for it. Calls records each callback as a string, so the final check sees
 * both which callbacks fired and in what order.
 */
package com.sollario.infinity.components.downloads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Cache;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueSingletonTest {

	static class Calls implements RequestQueueSingleton.DownloadListener {
		final List<String> calls = new ArrayList<String>();

		public void onSuccess(String urlString, boolean fromCache, Cache.Entry entry) {
			calls.add("success");
		}

		public void onFailure(String urlString, DownloadErrorHolder.DownloadError e) {
			calls.add("failure " + e);
		}

		public void onAddedToDownloadQueue() {
			calls.add("added");
		}
	}

	@Test
	public void aDownloadAskedForOfflineIsNotToldOfALaterOne() throws Exception {
		TestServer.start();
		Context app = RuntimeEnvironment.getApplication();
		RequestQueueSingleton queue = RequestQueueSingleton.getInstance();
		queue.initalizeQueue(app.getCacheDir().getAbsolutePath());
		String url = "http://localhost:8765/API/get_splash.aspx";
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the network can be restored after the offline request.
		NetworkInfo online = cm.getActiveNetworkInfo();

		shadowOf(cm).setActiveNetworkInfo(null);
		Calls offline = new Calls();
		// With no active network, this request is expected to fail with NO_CONNECTION.
		queue.download(app, url, true, offline);
		shadowOf(cm).setActiveNetworkInfo(online);
		// Same URL again, online, with a different listener. If the offline listener were still
		// tied to the URL, it would also log added or success, and the string would not match.
		queue.download(app, url, true, new Calls());

		assertEquals("[failure NO_CONNECTION]", offline.calls.toString());
	}
}
