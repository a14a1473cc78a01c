/*
 * Tests the push inbox: pushes saved through PushSaveLoad and shown one per page by InboxActivity
 * after the template's "Open inbox" button is clicked. The first test seeds two pushes, starts the
 * template screen through Host, checks that the newest push is the first page, picks another page
 * through InboxFragment, and checks the tracking hit that opening the inbox sends. The second test
 * checks the store on its own: reading before any save throws FileNotFoundException, a push
 * without content is not kept, and the newest push comes first.
 */
package com.sollario.infinity.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.activities.InboxActivity;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.viewmaker.minions.TrackingSupport;
import com.sollario.infinity.fragments.ImageFragment;
import com.sollario.infinity.fragments.InboxFragment;
import com.sollario.infinity.fragments.WebviewFragment;
import com.sollario.infinity.location.models.PS_Push;
import com.sollario.infinity.location.models.PS_PushContent;
import com.sollario.infinity.utils.PushSaveLoad;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.start.Host;
import testsupport.TestServer;

/** The saved pushes, shown one per page by the inbox that the "push inbox" action opens. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
	private static final String VISIT = "http://localhost:8765/inbox/visit.html";
	private static final String BANNER = "http://localhost:8765/adverts/banner.png";
	private InfinityApplication app;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		app = (InfinityApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void pushInboxButtonOpensTheSavedPushes_newestFirst() throws Exception {
		// Saved in this order, 101 is the newest. The first page should therefore be its web
		// content at VISIT, not the PNG banner of 102.
		PushSaveLoad.saveFile(app, push(102, "png", BANNER));
		PushSaveLoad.saveFile(app, push(101, "web", VISIT));
		// Tracking and the shared request queue have to be ready before the template screen
		// starts, because MainActivity is never run in this test.
		TrackingSupport.setUp(app);
		RequestQueueSingleton.getInstance().initalizeQueue(app.getCacheDir().getAbsolutePath()); // as MainActivity does
		Host host = new Host();
		host.start(new Intent(app, InfinityActivity.class).putExtra("viewIdDownload", "inbox"));
		host.settle(20000);
		// The hit count before the click marks where the inbox's own hit will land in the list.
		int hits = TrackingSupport.hits().size();
		assertTrue(host.click("Open inbox"));
		host.settle(5000);

		InboxActivity inbox = (InboxActivity) host.top();
		WebviewFragment first = (WebviewFragment) page(inbox, WebviewFragment.class);
		assertEquals(VISIT, shadowOf((WebView) first.getView()).getLastLoadedUrl());
		InboxFragment list = (InboxFragment) page(inbox, InboxFragment.class);
		// displayNotification(1) picks the second saved push, which is the PNG one, so an
		// ImageFragment should become the resumed page.
		list.displayNotification(1);
		host.settle(2000);
		assertTrue(page(inbox, ImageFragment.class).isResumed());

		// get(hits) reads the first hit after the click. &ec and &el are the category and label
		// keys of the hit map.
		Map<String, String> hit = TrackingSupport.hits().get(hits);
		assertEquals("Inbox", hit.get("&ec"));
		assertEquals("inbox screen", hit.get("&el"));
	}

	@Test
	public void theStoreKeepsPushesWithContentOnly_andHasNothingBeforeTheFirst() throws Exception {
		// Reading before any save must throw FileNotFoundException. Reaching the next line means a
		// file was found, and the test fails.
		try {
			PushSaveLoad.readPushFile(app);
			throw new AssertionError("read an inbox that was never written");
		} catch (FileNotFoundException expected) {
		}
		PushSaveLoad.saveFile(app, push(1, "web", VISIT));
		PS_Push bare = push(2, "web", VISIT);
		// Clearing content turns this push into one the store should not keep.
		bare.content = null;
		PushSaveLoad.saveFile(app, bare);
		PushSaveLoad.saveFile(app, push(3, "png", BANNER));

		ArrayList<JSONObject> saved = PushSaveLoad.readPushFile(app);
		// Two of the three saves are kept. Push 3 comes first as the newest, and push 1 comes
		// second with "Caption 1" intact, so the content fields survive saving.
		assertEquals(2, saved.size());
		assertEquals("3", saved.get(0).getJSONObject("Push").getString("NotificationID"));
		assertEquals("Caption 1", saved.get(1).getJSONObject("Push").getJSONObject("Content").getString("Caption"));
	}

	/**
	 * Returns the first fragment of the given class that the activity's support fragment manager
	 * holds. If none matches, it fails the test with the class name.
	 */
	private static Fragment page(InboxActivity inbox, Class<? extends Fragment> type) {
		for (Fragment f : inbox.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * Builds a push whose title, message and caption all carry the id, so assertions can tell
	 * pushes apart by their text.
	 */
	private static PS_Push push(int id, String type, String value) {
		PS_Push push = new PS_Push();
		push.notificationID = id;
		push.title = "Title " + id;
		push.message = "Message " + id;
		push.content = new PS_PushContent();
		push.content.type = type;
		push.content.value = value;
		push.content.caption = "Caption " + id;
		return push;
	}
}
