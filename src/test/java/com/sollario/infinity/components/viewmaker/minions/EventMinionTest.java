/*
 * Drives the sample screens "actions", "actions2" and "actionsform" through Host and checks what
 * EventMinion's actions do. The actions covered are loading screens in place, in light boxes and
 * in new or transparent activities; changing images and web views; sending intents outside the
 * app; and changing states, layout and text. It also covers timer, connectivity, long-press and
 * swipe triggers, form checks and posts, tracked events inside a chain, and storing a login. The
 * helpers find views by tag through Screens.view. Many steps settle the host for a set time so
 * that downloads and animations end before the assertions read the views.
 */
package com.sollario.infinity.components.viewmaker.minions;

import static com.sollario.infinity.components.viewmaker.ViewMakerTest.maker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.open;
import static testsupport.Screens.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.widgets.ShapeView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.PublisherServer;
import stubs.start.Host;
import testsupport.TestServer;

/** The template actions and triggers that EventMinion runs, on the sample action screens. */
@RunWith(RobolectricTestRunner.class)
public class EventMinionTest {

	/**
	 * Reads the text of the view with this tag; a view that is not a TextView throws
	 * ClassCastException.
	 */
	static String text(Host host, String tag) {
		return ((TextView) view(host, tag)).getText().toString();
	}

	/**
	 * Clicks the tagged view and then settles the host for the given number of milliseconds, so
	 * that downloads or transitions started by the click can finish.
	 */
	static void tap(Host host, String tag, long settle) {
		view(host, tag).performClick();
		host.settle(settle);
	}

	/**
	 * Sends down, move and up events 20 ms apart at the fixed height 80, with the move at the
	 * midpoint; for example, 250 to 50 moves through 150. This makes the whole gesture one
	 * horizontal swipe.
	 */
	static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 80, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 80, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 80, 0));
	}

	@Test
	public void loadViewOpensScreensInPlaceInLightBoxesAndNewActivities() throws Exception {
		Host host = open("actions");
		InfinityActivity actions = (InfinityActivity) host.top();

		// Loading in place replaces the panel's content inside the same activity.
		tap(host, "binplace", 3000);
		assertEquals("Loaded in place", text(host, "paneltext"));

		tap(host, "blightbox", 5000);
		assertTrue(host.top() instanceof LightBoxActivity);
		// The light box's buttons run before it closes, and the title checked afterwards is read
		// on the actions screen that is on top again.
		tap(host, "popfill", 500);
		tap(host, "popclose", 5000);
		assertTrue(host.top() == actions);
		assertEquals("Late edition: storm warning", text(host, "ltitle_0"));

		tap(host, "bnew", 5000);
		// The new activity receives the screen's id in its viewIdDownload extra.
		assertEquals("actions2", host.top().getIntent().getStringExtra("viewIdDownload"));
		host.top().finish();
		// Finishing and settling puts actions back on top before the next tap.
		host.settle(3000);

		// a screen whose root is fully transparent opens in the transparent activity once it is known
		ArrayList<Object> ids = new ArrayList<Object>();
		ids.add("actionsglass");
		((InfinityApplication) actions.getApplication()).downloadTemplates(null, "320", "420", ids);
		host.settle(3000);
		tap(host, "bglass", 5000);
		assertTrue(host.top() instanceof TransparentInfinityActivity);
		tap(host, "glassclose", 5000);

		tap(host, "bonce", 5000);
		assertEquals("Shown once only", text(host, "oncetext"));
		tap(host, "onceclose", 5000);
		// A second tap of bonce leaves actions on top, so the once-only screen does not open
		// again.
		tap(host, "bonce", 5000);
		assertTrue(host.top() == actions);
	}

	@Test
	public void urlAndViewActionsReachViewsAndOtherApps() throws Exception {
		Host host = open("actions");

		// The first drawable is kept so the assertion below can see that bimage replaced it.
		Drawable blue = ((ImageView) view(host, "pic")).getDrawable();
		tap(host, "bimage", 2000);
		assertNotSame(blue, ((ImageView) view(host, "pic")).getDrawable());
		tap(host, "bweb", 1000);
		assertEquals(PublisherServer.ROOT + "/feeds/page.html", shadowOf((WebView) view(host, "web")).getLastLoadedUrl());
		tap(host, "bunload", 1000);
		// After unloading, the WebView reports no last loaded URL.
		assertNull(shadowOf((WebView) view(host, "web")).getLastLoadedUrl());

		// Each of these five buttons sends one intent outside the app. The intents are kept in
		// host.outside in tap order, so indices 0 to 4 below follow this array.
		for (String b : new String[] {"bbrowser", "bcall", "bmail", "bfeedback", "bloadurl"}) {
			tap(host, b, 1000);
		}
		assertEquals(5, host.outside.size());
		assertEquals("https://www.publisher.example/", host.outside.get(0).getDataString());
		assertEquals(Intent.ACTION_DIAL, host.outside.get(1).getAction());
		// The mail and feedback intents arrive wrapped, with the inner intent carried in
		// EXTRA_INTENT.
		Intent mail = host.outside.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("editor@publisher.example", mail.getData().getSchemeSpecificPart());
		Intent feedback = host.outside.get(3).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@publisher.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("https://www.publisher.example/about", host.outside.get(4).getDataString());

		tap(host, "bremove", 500);
		// bremove takes the victim view out of the screen; breload below brings it back with its
		// text.
		assertNull(view(host, "victim"));
		tap(host, "bfill", 3000);
		assertEquals("Late edition: storm warning", text(host, "ltitle_0"));
		tap(host, "brefresh", 3000);
		// Refreshing fetches the feed again, and a different first title appears.
		assertEquals("Harbour bridge reopens", text(host, "ltitle_0"));
		tap(host, "breload", 5000);
		assertEquals("Remove me", text(host, "victim"));

		File feeds = new File(host.top().getFilesDir(), "feeds");
		assertTrue(feeds.isDirectory());
		tap(host, "bclear", 500);
		// bclear asks for confirmation first; only the positive button deletes the feeds
		// directory.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(500);
		assertFalse(feeds.exists());
	}

	@Test
	public void stateLayoutAndTextActionsRunInOrderWhenTheirRulesPass() throws Exception {
		TestServer.start();
		// The tracking configuration is fetched before the screen opens, so the tracked hit from
		// the screen's timer is counted against hits.
		TrackingSupport.setUp((InfinityApplication) RuntimeEnvironment.getApplication());
		int hits = TrackingSupport.hits().size();
		Host host = open("actions2");
		assertEquals("viewDidLoad", text(host, "log"));
		assertEquals("Timer fired", text(host, "clock"));
		assertEquals(hits + 1, TrackingSupport.hits().size()); // the screen's 3 s timer fired once

		// There is no settle here, so the state and layout changes must take effect during the
		// click itself.
		view(host, "bstate").performClick();
		assertEquals("#ffcc00", ((ShapeView) view(host, "lamp")).foregroundColour);
		view(host, "bmove").performClick();
		RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) view(host, "box").getLayoutParams();
		assertEquals(220, box.leftMargin);
		assertEquals(170, box.topMargin);
		// bslide animates over time, so the host is settled for 2000 ms before the final top
		// margin of 210 is read.
		view(host, "bslide").performClick();
		host.settle(2000);
		assertEquals(210, ((RelativeLayout.LayoutParams) view(host, "box").getLayoutParams()).topMargin);

		// One touch runs both chain events in order, writing log first and then log2.
		view(host, "bchain").performClick();
		assertEquals("Chain: 1", text(host, "log"));
		assertEquals("Chain: 2", text(host, "log2"));

		// Each click switches the button between its two texts.
		view(host, "btoggle").performClick();
		assertEquals("Selected", text(host, "btoggle"));
		view(host, "btoggle").performClick();
		assertEquals("Toggle me", text(host, "btoggle"));

		view(host, "bonline").performClick();
		assertEquals("Online", text(host, "log"));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network, the same button takes its offline branch.
		shadowOf(cm).setActiveNetworkInfo(null);
		view(host, "bonline").performClick();
		assertEquals("Offline", text(host, "log"));

		// a row's rule ($ME) decides whether its second event runs; toggleState reaches the row's target
		view(host, "ppick_1").performClick();
		assertEquals("Sport", text(host, "pname_1"));
		// The picked row's name turns white (0xffffffff).
		assertEquals(0xffffffff, ((TextView) view(host, "pname_1")).getCurrentTextColor());
		view(host, "ppick_2").performClick();
		assertEquals("Business (even row)", text(host, "pname_2"));
		assertEquals(0xff000000, ((TextView) view(host, "pname_1")).getCurrentTextColor()); // the other rows take the second state

		// The pad is pressed and the main looper is idled for 1000 ms while held, so the
		// long-press timeout passes before the finger is lifted at the same point.
		View pad = view(host, "pad");
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
		assertEquals("Long press", text(host, "log"));
	}

	@Test
	public void formIsRefusedWhenIncompleteAndPostedToTheServerWhenValid() throws Exception {
		PublisherServer server = TestServer.start();
		Host host = open("actionsform");
		int posts = server.formPosts.size();

		tap(host, "fsend", 1000);
		// With no fields filled, the form shows the incomplete-data toast.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errors_dataCapture_incomplete), ShadowToast.getTextOfLatestToast());
		((TextView) view(host, "fname")).setText("Ann Reader");
		((TextView) view(host, "femail")).setText("ann@");
		// The email "ann@" fails the check, so no post reaches the server and the status text
		// stays empty.
		tap(host, "fsend", 1000);
		assertEquals(posts, server.formPosts.size());
		assertEquals("", text(host, "fstatus"));

		((TextView) view(host, "femail")).setText("ann@reader.example");
		// With a valid email, exactly one post arrives, keyed by the form's field names.
		tap(host, "fsend", 3000);
		assertEquals(posts + 1, server.formPosts.size());
		Map<String, String> post = server.formPosts.get(posts);
		assertEquals("Ann Reader", post.get("name"));
		assertEquals("ann@reader.example", post.get("email"));
		assertEquals("Sent", text(host, "fstatus"));
	}

	@Test
	public void swipesAreNamedByTheFingersWayAtAnyLength() throws Exception {
		Host host = open("actions2");
		// Only the direction counts: 250 to 50 moves left, and 20 to 420 moves right.
		swipe(view(host, "pad"), 250, 50);
		assertEquals("Swipe left", text(host, "log"));
		swipe(view(host, "pad"), 20, 420);
		assertEquals("Swipe right", text(host, "log"));
	}

	@Test
	public void eventsAfterATrackedOneStillRun() throws Exception {
		TestServer.start();
		TrackingSupport.setUp((InfinityApplication) RuntimeEnvironment.getApplication());
		Host host = open("actions2");
		// bchain's configuration is taken from the ViewMaker so that a trackEvent can be inserted
		// at index 1 of its onTouch list, between the two chain events.
		ViewConfiguration chain = maker(host).uniqueConfigurations.get("bchain");
		Event track = new Event();
		track.actionType = "trackEvent";
		track.params = new HashMap<String, String>();
		track.params.put("screen", "Chain");
		chain.events.get("onTouch").add(1, track);
		// Both chain texts must still be written even though the tracked event runs between them.
		view(host, "bchain").performClick();
		assertEquals("Chain: 1", text(host, "log"));
		assertEquals("Chain: 2", text(host, "log2"));
	}

	// what the login action's success runs
	@Test
	public void aSuccessfulLoginIsRememberedWithoutThePassword() throws Exception {
		Host host = open("actions");
		View button = view(host, "binplace");
		// The username and password reach the action as view tags keyed by the login string ids,
		// and the success events are run directly on that view.
		button.setTag(R.string.login_username, "reader");
		button.setTag(R.string.login_password, "weekly-pass");
		maker(host).eventMinion.doEvents(button, "onLoginSucessful");
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("appSettings", Context.MODE_PRIVATE);
		assertTrue(settings.getBoolean("loggedIn", false));
		assertEquals("reader", settings.getString("loginUsername", null));
		// The flag and the username are saved in appSettings, but no password key is written.
		assertFalse(settings.contains("loginPassword"));
	}
}
