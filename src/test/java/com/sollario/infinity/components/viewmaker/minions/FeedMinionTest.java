/*
 * Checks that FeedMinion lets the next feed download start after the one before it fails, with no
 * network and no cached copy, or after it is cancelled. The AsyncTask executor is replaced with
 * one that only collects the tasks. As a result, each download runs only when the test calls run,
 * and held's size counts the downloads that were started.
 */
package com.sollario.infinity.components.viewmaker.minions;

import static com.sollario.infinity.components.viewmaker.ViewMakerTest.maker;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.open;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sollario.infinity.components.objectified.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.PublisherServer;
import stubs.start.Host;

/** Feed downloads of a screen, one at a time: the downloads are held until the test runs them. */
@RunWith(RobolectricTestRunner.class)
public class FeedMinionTest {

	@Test
	public void aFeedThatCannotComeOrIsCancelledLetsTheNextOneDownload() throws Exception {
		Host host = open("feeds");
		// The FeedMinion is built directly and pointed at the screen's ViewMaker so that it uses
		// that screen's feed templates.
		FeedMinion feeds = new FeedMinion();
		feeds.viewMaker = maker(host);
		// news is the "news" child template of the "feeds" screen.
		ViewConfiguration news = feeds.viewMaker.viewConfigurations.get("feeds").childTemplates.get("news");
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable download) {
				held.add(download);
			}
		});
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();

		// the network goes before the download starts, and the feed has no cached copy
		feeds.downloadFeed(PublisherServer.ROOT + "/feeds/news.json?page=2", "news", news, null);
		// The network is dropped between queuing and running the download, then restored. Idling
		// the main looper delivers the task's result before the next download is asked for.
		shadowOf(cm).setActiveNetworkInfo(null);
		held.get(0).run();
		shadowOf(cm).setActiveNetworkInfo(network);
		shadowOf(Looper.getMainLooper()).idle();
		feeds.downloadFeed(PublisherServer.ROOT + "/feeds/news.json?page=3", "news", news, null);
		// The second download reached the executor, so the first one's failure did not block it.
		assertEquals(2, held.size());

		// The second download is cancelled without ever running; idling delivers the cancellation,
		// and a third download is then queued.
		feeds.downloader.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		feeds.downloadFeed(PublisherServer.ROOT + "/feeds/news.json?page=4", "news", news, null);
		assertEquals(3, held.size());
	}
}
