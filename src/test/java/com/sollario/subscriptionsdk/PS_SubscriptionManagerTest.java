/*
 * Robolectric tests of PS_SubscriptionManager against the stubbed Play billing service and the
 * local test server: stores that sell nothing, purchases signed with a generated RSA key, and a
 * server login. Every listener the helpers build appends a word to the shared calls list, so a
 * test checks which callbacks ran and in what order.
 */
package com.sollario.subscriptionsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.misc.PublicKey;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class PS_SubscriptionManagerTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void unpaidStoresRefuseAndStillCallBack() {
		// subOS 0 reports billing ready and 1 reports billing unsupported for platform 1; in both,
		// purchases and restore must still call back.
		for (int subOS : new int[]{0, 1}) {
			calls.clear();
			PS_SubscriptionManager manager = manager(subOS, PublicKey.GOOGLE_PUBLIC_KEY);
			manager.initialize(() -> calls.add("verified"));
			idle();
			manager.requestSinglePurchase(activity, "sdk_single", "wr-2026-12-07", purchase("single"));
			manager.requestSubscriptionPurchase(activity, "sdk_year", "weekly-review", purchase("year"));
			manager.restoreTransactions(() -> calls.add("restored"));
			idle();
			// Expected order: the store notice, then initialize's callback, both purchase failures
			// in request order, then the restore callback.
			assertEquals(List.of(subOS == 0 ? "ready" : "unsupported 1", "verified", "single failed", "year failed", "restored"), calls);
			assertFalse(manager.requestPermission("weekly-review", "wr-2026-12-07"));
		}
	}

	@Test
	public void onlyPurchasesSignedWithTheAppKeyGrant() throws Exception {
		// The manager gets this pair's public key, Base64 of its X.509 encoding, as the app key.
		KeyPair key = rsa();
		// An inapp purchase with an edition guid as payload grants that edition only; a subs
		// purchase with a publication guid lets dn-2026-12-10 pass, while wr-2026-12-14, never
		// bought, is refused.
		own("inapp", "sdk_edition", "{\"packageName\":\"com.sollario.infinity\",\"purchaseState\":0,\"developerPayload\":\"wr-2026-12-07\"}", key);
		own("subs", "sdk_daily", "{\"packageName\":\"com.sollario.infinity\",\"purchaseState\":0,\"developerPayload\":\"daily-news\"}", key);
		// Signed with another key, so wr-forged is refused; the next is signed right but names
		// another package, so wr-other is refused.
		own("inapp", "sdk_forged", "{\"packageName\":\"com.sollario.infinity\",\"purchaseState\":0,\"developerPayload\":\"wr-forged\"}", rsa());
		own("inapp", "sdk_other_app", "{\"packageName\":\"com.other\",\"purchaseState\":0,\"developerPayload\":\"wr-other\"}", key);
		PS_SubscriptionManager manager = manager(0, Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
		manager.initialize(() -> calls.add("verified"));
		idle();
		assertTrue(manager.requestPermission("weekly-review", "wr-2026-12-07"));
		assertTrue(manager.requestPermission("daily-news", "dn-2026-12-10"));
		assertFalse(manager.requestPermission("weekly-review", "wr-2026-12-14"));
		assertFalse(manager.requestPermission("weekly-review", "wr-forged"));
		assertFalse(manager.requestPermission("weekly-review", "wr-other"));
	}

	@Test
	public void loginGrantsItsPublicationsUntilLogout() throws Exception {
		TestServer.start();
		PS_SubscriptionManager manager = manager(0, PublicKey.GOOGLE_PUBLIC_KEY);
		Infinity_LoginManager login = (Infinity_LoginManager) manager.getLoginManager();
		// Sends logins to the test server on port 8765; the braced names are placeholders in the
		// URL template.
		login.infinityURL = "http://localhost:8765/API/get_purchases.aspx?username={CREDENTIAL_1}&password={CREDENTIAL_2}&token={CREDENTIAL_3}";
		idle();
		// A wrong password, an unknown user and visitor all fail; only reader with weekly-pass
		// succeeds, granting weekly-review but not daily-news.
		assertEquals("failed", login(login, "reader", "wrong"));
		assertEquals("failed", login(login, "nobody", "weekly-pass"));
		assertEquals("failed", login(login, "visitor", "visitor-pass"));
		assertFalse(manager.requestPermission("weekly-review", "wr-2026-12-07"));
		assertEquals("ok", login(login, "reader", "weekly-pass"));
		assertTrue(manager.requestPermission("weekly-review", "wr-2026-12-07"));
		assertFalse(manager.requestPermission("daily-news", "dn-2026-12-10"));
		// A new manager still sees the login, so it outlives this object; logout must clear that
		// saved state, as the last assert checks.
		assertTrue("saved login holds on the next start", manager(0, PublicKey.GOOGLE_PUBLIC_KEY).getLoginManager().isLoggedIn());
		login.logout();
		assertFalse(manager.requestPermission("weekly-review", "wr-2026-12-07"));
		assertFalse(manager(0, PublicKey.GOOGLE_PUBLIC_KEY).getLoginManager().isLoggedIn());
	}

	private PS_SubscriptionManager manager(int subOS, String key) {
		return new PS_SubscriptionManager(activity, subOS, "com.sollario.infinity", true, Infinity_LoginManager.class,
				new PS_Misc.BillingReadyListener() {
					public void onBillingReady(String userId) {
						calls.add("ready");
					}

					public void onBillingNotSupported(int platform) {
						calls.add("unsupported " + platform);
					}
				}, key);
	}

	private PS_Misc.PurchaseListener purchase(final String name) {
		return new PS_Misc.PurchaseListener() {
			public void onPurchaseSuccess() {
				calls.add(name + " bought");
			}

			public void onPurchaseFail() {
				calls.add(name + " failed");
			}
		};
	}

	/**
	 * calls is cleared first so calls.get(0) is this login's answer; up to 100 rounds of a 50 ms
	 * sleep and an idle, about 5 seconds, before giving "no answer".
	 */
	private String login(PS_LoginManager login, String user, String password) throws Exception {
		calls.clear();
		login.login(user, password, new PS_LoginManager.LoginListener() {
			public void success() {
				calls.add("ok");
			}

			public void failure(String message) {
				calls.add("failed");
			}
		});
		for (int i = 0; i < 100 && calls.isEmpty(); i++) {
			Thread.sleep(50);
			idle();
		}
		return calls.isEmpty() ? "no answer" : calls.get(0);
	}

	private static void idle() {
		// Advances the paused main looper's clock by 10 ms and runs tasks due by then; later ones
		// stay queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	// A purchase the store holds, signed as Google Play signs it (SHA1withRSA, Base64).
	public static void own(String type, String productId, String data, KeyPair key) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key.getPrivate());
		// The signature covers the UTF-8 bytes of this exact JSON string, which the stub returns
		// unchanged beside it from getPurchases.
		signature.update(data.getBytes("UTF-8"));
		InAppBillingService.addOwnedPurchase(type, productId, data, Base64.getEncoder().encodeToString(signature.sign()));
	}
}
