/*
 * Starts the app from its launcher with payments on, against the local publisher server that
 * TestServer starts, and checks the subscription check, the login popup, store purchases and the
 * account screen. Each test calls start() first, which sets preferences and device accounts before
 * the launch; Host then runs the activities until they settle. The helpers find views by tag on
 * the topmost activity and click them, settling again after each click. requested() only looks at
 * server requests made since that start, so requests from before it cannot match.
 */
package com.sollario.infinity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.Event;
import com.sollario.infinity.components.objectified.ViewConfiguration;
import com.sollario.infinity.misc.PublicKey;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.PublisherServer;
import stubs.start.Host;
import testsupport.TestServer;

import static com.sollario.subscriptionsdk.PS_SubscriptionManagerTest.own;
import static com.sollario.subscriptionsdk.PS_SubscriptionManagerTest.rsa;

// The start with payments on: res/values-mcc001 sets uses_payments, chosen by the qualifier below.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class MainActivityPaymentsTest {

	/**
	 * top() is the topmost running activity, or null once every activity has closed.
	 */
	private final Host host = new Host();
	private InfinityApplication app;
	private PublisherServer server;
	/**
	 * The size of server.requests when start() runs; requested() searches only the requests added
	 * after this index.
	 */
	private int firstRequest;

	@Test
	public void startVerifiesThenAsksForLoginAndClosingThePopupClosesTheApp() throws Exception {
		start("reader@example.com");
		// The uuid is id() of the chosen account. The trailing "&" makes the match stop there, so
		// a longer id with the same prefix cannot match.
		assertTrue(requested("/API/get_purchases.aspx?appid=1001&platformid=7&uuid=" + id("reader@example.com") + "&"));
		assertFalse(app.isGlobalAccess);
		assertTrue(app.purchaseOptions.get("daily-news").isFreeAccess);
		assertFalse(app.purchaseOptions.get("weekly-review").isFreeAccess);
		// The verifying dialog has been shown and dismissed by the time start settles, so it is
		// looked up among all shown dialogs rather than taken as the latest one.
		ProgressDialog verifying = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ProgressDialog).findFirst().get();
		assertEquals(app.getString(R.string.dialogs_verifyingSubscriptions), shadowOf(verifying).getMessage());
		assertFalse(verifying.isShowing());
		assertTrue(host.top() instanceof TransparentInfinityActivity);
		assertTrue(app.isAccessAllowed("daily-news", "dn-2026-12-10"));
		assertFalse(app.isAccessAllowed("weekly-review", "wr-2026-12-07"));
		click("closeButton");
		// Closing the login popup finishes the whole activity stack, not just the popup.
		assertNull("the app closed", host.top());
	}

	@Test
	public void accountChooserWhenThereIsNotOneGoogleAccount() throws Exception {
		start("one@example.com", "two@example.com");
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// With two accounts a chooser lists both; clicking item 1 picks the second one.
		assertEquals(2, chooser.getListView().getCount());
		shadowOf(chooser.getListView()).performItemClick(1);
		host.settle(30000);
		// The chosen account is stored in the file named by SHARED_PREFS_FILE, under that same
		// name as the key.
		assertEquals("two@example.com", app.getSharedPreferences(InfinityApplication.SHARED_PREFS_FILE, 0)
				.getString(InfinityApplication.SHARED_PREFS_FILE, ""));
		assertTrue(requested("&uuid=" + id("two@example.com") + "&"));
		assertTrue(host.top() instanceof TransparentInfinityActivity);
	}

	@Test
	public void onAmazonTheStoreUserIsTheAccount() throws Exception {
		String manufacturer = Build.MANUFACTURER;
		// Build.MANUFACTURER is a static final field, so it is set through reflection; the finally
		// block restores it so other tests see the real value.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		// The store's test user id then stands as the account in the uuid, in place of any Google
		// account.
		PurchasingManager.setTestUserId("amzn-reader");
		try {
			start();
			assertTrue(requested("&uuid=" + id("amzn-reader") + "&"));
			assertTrue(host.top() instanceof TransparentInfinityActivity);
			assertFalse(app.isAccessAllowed("weekly-review", "wr-2026-12-07"));
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
			PurchasingManager.setTestUserId(null);
		}
	}

	@Test
	public void withoutAGoogleAccountTheDefaultUserIsTheAccount() throws Exception {
		start();
		assertTrue(requested("&uuid=" + id(InfinityApplication.DEFAULT_USER) + "&"));
		assertTrue(host.top() instanceof TransparentInfinityActivity);
	}

	@Test
	public void onAmazonWithoutAStoreUserTheStartGoesOn() throws Exception {
		String manufacturer = Build.MANUFACTURER;
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		try {
			start();
			// With no store user set, the uuid comes from this literal account name.
			assertTrue(requested("&uuid=" + id("defaultUserAccount") + "&"));
			assertTrue(host.top() instanceof TransparentInfinityActivity);
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
		}
	}

	@Test
	public void loginInThePopupRefusesBadInputThenKeepsTheAppOpen() throws Exception {
		start("reader@example.com");
		int sent = server.requests.size();
		// A blank password gives a toast and sends nothing, which is why the request count is
		// checked as unchanged.
		login("reader", "");
		assertEquals(app.getString(R.string.errors_blankUserPass), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, server.requests.size());
		login("reader", "wrong");
		assertEquals(app.getString(R.string.errors_loginUnsuccessful), ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof TransparentInfinityActivity);
		assertFalse(app.isAccessAllowed("weekly-review", "wr-2026-12-07"));
		// The right password closes the popup back to MainActivity, grants the weekly edition and
		// saves loggedIn.
		login("reader", "weekly-pass");
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(app.isAccessAllowed("weekly-review", "wr-2026-12-07"));
		assertTrue(app.getSharedPreferences("appSettings", 0).getBoolean("loggedIn", false));
	}

	@Test
	public void purchasesWithTheUnpaidStoreAreRefused() throws Exception {
		start("reader@example.com");
		// Both buy buttons and restore are tried; with the store unpaid, nothing is granted and
		// the product name stays as it was.
		click("buy_1");
		click("buy_0");
		click("restoreButton");
		assertFalse(app.isAccessAllowed("weekly-review", "wr-2026-12-07"));
		assertEquals("Weekly Review 7 Dec 2026", text("productName_0"));
		assertTrue(host.top() instanceof TransparentInfinityActivity);
	}

	@Test
	public void anEditionPurchaseTheTestSetsGrantsThatEdition() throws Exception {
		String appKey = PublicKey.GOOGLE_PUBLIC_KEY;
		KeyPair key = rsa();
		// The app's verification key is swapped for the public half of a freshly made RSA key, so
		// a purchase that own() signs with the same key passes. The finally block puts the
		// original key back.
		PublicKey.GOOGLE_PUBLIC_KEY = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
		try {
			start("reader@example.com");
			// The developerPayload names the edition guid, and only that edition is granted, not
			// the next week's, as the asserts below show.
			own("inapp", "wr_2026_12_07", "{\"packageName\":\"com.sollario.infinity\",\"purchaseState\":0,\"developerPayload\":\"wr-2026-12-07\"}", key);
			click("buy_0");
			assertEquals("Purchased", text("productName_0"));
			assertTrue(app.isAccessAllowed("weekly-review", "wr-2026-12-07"));
			assertFalse(app.isAccessAllowed("weekly-review", "wr-2026-12-14"));
		} finally {
			PublicKey.GOOGLE_PUBLIC_KEY = appKey;
		}
	}

	@Test
	public void accountScreenLogsInAndOutAndOpeningAnEditionFollowsAccess() throws Exception {
		start("reader@example.com");
		// The first login is in the start popup; the second is on the account screen, which has
		// its own login form.
		login("reader", "weekly-pass");
		openAccount();
		login("reader", "weekly-pass");
		assertEquals("Logged in", text("accountStatus"));
		Activity account = host.top();
		assertTrue(startedBy(account, "readButton").getComponent().getClassName().contains("Reader"));
		click("logoutButton");
		// Logout sends the session guid from the login to the logout endpoint, then clears access
		// and the loggedIn flag.
		assertTrue(requested("/API/mpp_logout.aspx?guid=mpp-session-1"));
		assertFalse(app.isAccessAllowed("weekly-review", "wr-2026-12-07"));
		assertFalse(app.getSharedPreferences("appSettings", 0).getBoolean("loggedIn", false));
		assertTrue(host.top() instanceof TransparentInfinityActivity);
		click("closeButton");
		Intent popup = startedBy(account, "readButton");
		assertEquals(LightBoxActivity.class.getName(), popup.getComponent().getClassName());
		// Logged out, readButton opens the login view for that edition guid in a LightBoxActivity
		// instead of the reader.
		assertTrue(popup.getStringExtra("viewIdDownload").contains("viewid=login&editionguid=wr-2026-12-07"));
	}

	@Test
	public void aLogoutTheServerDoesNotAnswerIsReportedAndKeepsTheLogin() throws Exception {
		start("reader@example.com");
		login("reader", "weekly-pass");
		openAccount();
		login("reader", "weekly-pass");
		// With the server stopped, the logout gets no answer; it is restarted in finally so later
		// tests have a server.
		TestServer.stop();
		try {
			click("logoutButton");
			assertEquals(app.getString(R.string.errors_logoutFailed), ShadowToast.getTextOfLatestToast());
			assertTrue(app.isAccessAllowed("weekly-review", "wr-2026-12-07"));
		} finally {
			TestServer.start();
		}
	}

	private void start(String... accounts) throws Exception {
		server = TestServer.start();
		firstRequest = server.requests.size();
		app = (InfinityApplication) RuntimeEnvironment.getApplication();
		// The newsletter form was shown on an earlier start: the popup is the screen on top.
		app.getSharedPreferences("appSettings", 0).edit().putBoolean("showDataCapture", true).commit();
		for (String account : accounts) {
			// Accounts are added before the launch, so they are already on the device when the
			// start runs.
			shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
		}
		host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		host.settle(30000);
	}

	// The root screen's loadView "account", as the user taps it.
	private void openAccount() {
		MainActivity main = (MainActivity) host.top();
		for (Map.Entry<String, ViewConfiguration> c : main.templateFragment.viewMaker.uniqueConfigurations.entrySet()) {
			// A configuration with no events is treated as having none, so the lookup below does
			// not have to handle null.
			Map<String, ArrayList<Event>> events = c.getValue().events != null ? c.getValue().events : Map.of();
			for (Event e : events.getOrDefault("onTouch", new ArrayList<Event>())) {
				if (e.actionType.equals("loadView") && "account".equals(e.params.get("viewid"))) {
					click(c.getKey());
					return;
				}
			}
		}
	}

	/**
	 * Only the main looper is idled here, not settle(), and the intent is read from activity's
	 * shadow, so the view must start its activity with startActivityForResult.
	 */
	private Intent startedBy(Activity activity, String tag) {
		view(tag).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	private void login(String user, String password) {
		((EditText) view("username")).setText(user);
		((EditText) view("password")).setText(password);
		click("loginButton");
	}

	private void click(String tag) {
		view(tag).performClick();
		host.settle(15000);
	}

	private String text(String tag) {
		return ((TextView) view(tag)).getText().toString();
	}

	private View view(String tag) {
		// Looks up the tag on the current top activity's decor view, so after a screen change the
		// same tag finds the new screen's view; the result is null if no view has the tag.
		return host.top().getWindow().getDecorView().findViewWithTag(tag);
	}

	private boolean requested(String part) {
		return server.requests.subList(firstRequest, server.requests.size()).stream().anyMatch(r -> r.contains(part));
	}

	private static String id(String account) {
		// Base64 of the account name's bytes in the default charset, with '=' padding removed; for
		// example "ab" encodes as "YWI=" and gives "YWI".
		return Base64.getEncoder().encodeToString(account.getBytes()).replace("=", "");
	}
}
