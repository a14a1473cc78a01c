/*
 * Keeps a set of owned keys in memory, rebuilt from the chosen store, and answers permission
 * checks from it together with the login manager. The constructor starts setup: Google's check is
 * posted to the main looper, while Amazon's goes through observer registration, SDK available, a
 * user id request and its answer, and either way ends in setupFinished(). A refresh either reloads
 * Google purchases at once or asks Amazon for its receipts and finishes in the observer, and both
 * paths end in purchasesRefreshed(), which answers the waiting verify and restore listeners. A
 * purchase counts as successful only if its key is in the owned set afterwards.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.android.vending.billing.InAppBillingService;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Store purchases (Google Play billing, subOS 0, or Amazon in-app purchasing, subOS 1) and login subscriptions.
 * A single-edition purchase grants its edition guid, a subscription its publication guid: Google purchases carry
 * the guid as developerPayload and count only with a valid signature by the app's public key; Amazon SKUs are
 * mapped to their guid when bought (SharedPreferences "PS_SubscriptionManager"). Listeners are called on the main thread.
 */
public class PS_SubscriptionManager {

    /**
     * Used both as the Google item types and as the prefixes of the keys in owned.
     */
    private static final String INAPP = "inapp", SUBS = "subs";

    protected Context context;
    protected int subOS;
    protected String packageName, publicKey;
    protected PS_LoginManager loginManager;
    protected PS_Misc.BillingReadyListener billingReadyListener;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final Set<String> owned = new HashSet<String>(); // "inapp:<editionGuid>", "subs:<publicationGuid>"
    /**
     * billingSupported stays false until setup has answered, so purchases made before then fail
     * and refreshes don't ask the store.
     */
    protected boolean setupDone, billingSupported, destroyed;
    protected PS_Misc.SubscriptionsVerifiedListener verifiedListener;
    protected PS_Misc.TransactionRestoreListener restoreListener;
    /**
     * Only one Amazon purchase is pending at a time: starting another replaces these three, and
     * the answer then goes to the newer listener.
     */
    protected PS_Misc.PurchaseListener amazonPurchaseListener;
    protected String amazonPurchaseSku, amazonPurchaseKey;

    public PS_SubscriptionManager(Activity activity, int subOS, String packageName, boolean skipLegacy,
                                  Class<? extends PS_LoginManager> loginManagerClass,
                                  PS_Misc.BillingReadyListener billingReadyListener, String base64PublicKey) {
        // The application context is kept, so the manager holds no reference to the activity.
        this.context = activity.getApplicationContext();
        this.subOS = subOS;
        this.packageName = packageName;
        this.publicKey = base64PublicKey;
        this.billingReadyListener = billingReadyListener;
        try {
            // The login manager class needs a no-argument constructor that can be called here; any
            // failure is rethrown unchecked and ends construction.
            loginManager = loginManagerClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Loads the saved login subscriptions before any permission check can run.
        loginManager.initialise(context);

        // subOS 1 selects Amazon; every other value takes the Google path.
        if (subOS == 1) {
            PurchasingManager.registerObserver(new AmazonObserver(context));
        } else {
            // Posting makes setupFinished() run after the constructor returns, so an initialize()
            // call made right after construction has already stored its listener and gets its
            // refresh there; both the inapp and the subs types must be supported.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setupFinished(InAppBillingService.isBillingSupported(INAPP) == InAppBillingService.RESULT_OK
                            && InAppBillingService.isBillingSupported(SUBS) == InAppBillingService.RESULT_OK, null);
                }
            });
        }
    }

    // Verifies the store's purchases once billing is set up; always calls back.
    public void initialize(PS_Misc.SubscriptionsVerifiedListener listener) {
        verifiedListener = listener;
        // Before setup, nothing happens here; setupFinished() sees the stored listener and
        // refreshes then.
        if (setupDone) {
            refreshPurchases();
        }
    }

    public boolean requestPermission(String publicationGuid, String editionId) {
        // Example: with owned {"subs:P1"}, requestPermission("P1", "E9") is true through the
        // subscription, even though there is no "inapp:E9".
        return owned.contains(INAPP + ":" + editionId) || owned.contains(SUBS + ":" + publicationGuid)
                || loginManager.isSubscribed(publicationGuid);
    }

    public void requestSinglePurchase(Activity activity, String productId, String editionGuid, PS_Misc.PurchaseListener listener) {
        purchase(productId, INAPP, editionGuid, listener);
    }

    public void requestSubscriptionPurchase(Activity activity, String productId, String publicationGuid, PS_Misc.PurchaseListener listener) {
        purchase(productId, SUBS, publicationGuid, listener);
    }

    public void restoreTransactions(PS_Misc.TransactionRestoreListener listener) {
        restoreListener = listener;
        // Unlike initialize(), this refreshes even before setup, when billingSupported is still
        // false, so the store isn't asked and the listener is answered straight away.
        refreshPurchases();
    }

    public PS_LoginManager getLoginManager() {
        return loginManager;
    }

    public void destroy() {
        // setupFinished(), purchasesRefreshed() and the Amazon purchase answer check this flag and
        // stop, so no listener is called after this.
        destroyed = true;
        loginManager.isDestroyed = true;
        verifiedListener = null;
        restoreListener = null;
        amazonPurchaseListener = null;
    }

    protected void setupFinished(boolean supported, String userId) {
        if (destroyed) {
            return;
        }
        // Both flags are set before the ready listener runs, so an initialize() made from
        // onBillingReady refreshes against the store.
        setupDone = true;
        billingSupported = supported;
        if (supported) {
            billingReadyListener.onBillingReady(userId);
        } else {
            billingReadyListener.onBillingNotSupported(subOS);
        }
        // Refreshes only when initialize() has already left a listener waiting.
        if (verifiedListener != null) {
            refreshPurchases();
        }
    }

    protected void refreshPurchases() {
        // Amazon answers later in onPurchaseUpdatesResponse(), which calls purchasesRefreshed()
        // itself, hence the early return.
        if (billingSupported && subOS == 1) {
            PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
            return;
        }
        if (billingSupported) {
            loadGooglePurchases();
        }
        // Without billing support, owned is left as it was and the listeners are answered at once.
        purchasesRefreshed();
    }

    protected void purchasesRefreshed() {
        if (destroyed) {
            return;
        }
        // Each listener is taken and cleared before the post, so it is answered once, and one set
        // in the meantime waits for the next refresh.
        final PS_Misc.SubscriptionsVerifiedListener verified = verifiedListener;
        final PS_Misc.TransactionRestoreListener restore = restoreListener;
        verifiedListener = null;
        restoreListener = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (verified != null) {
                    verified.onSubscriptionsVerified();
                }
                if (restore != null) {
                    restore.onTransactionsRestored();
                }
            }
        });
    }

    protected void purchase(String productId, String type, String guid, final PS_Misc.PurchaseListener listener) {
        // Example: requestSinglePurchase(a, "sku1", "E1", l) gives the key "inapp:E1", which is
        // matched against the owned set afterwards.
        String key = type + ":" + guid;
        if (billingSupported && subOS == 1) {
            amazonPurchaseListener = listener;
            amazonPurchaseSku = productId;
            amazonPurchaseKey = key;
            PurchasingManager.initiatePurchaseRequest(productId);
            return;
        }
        if (billingSupported) {
            // The guid goes with the buy call; loadGooglePurchases() then keys each purchase by
            // its developerPayload.
            int response = InAppBillingService.buy(productId, type, guid);
            if (response == InAppBillingService.RESULT_OK || response == InAppBillingService.RESULT_ITEM_ALREADY_OWNED) {
                loadGooglePurchases();
            }
        }
        // Success depends on the reload: a purchase whose signature, state or package doesn't
        // pass, or whose payload differs from the guid, is reported as a failure; without billing
        // support it always fails.
        purchaseFinished(listener, billingSupported && owned.contains(key));
    }

    /**
     * The listener must not be null, since it is called inside the posted runnable without a
     * check.
     */
    protected void purchaseFinished(final PS_Misc.PurchaseListener listener, final boolean success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    listener.onPurchaseSuccess();
                } else {
                    listener.onPurchaseFail();
                }
            }
        });
    }

    protected void loadGooglePurchases() {
        // Cleared first, so the set then holds only what this reload verifies.
        owned.clear();
        for (String type : new String[]{INAPP, SUBS}) {
            List<String[]> purchases = InAppBillingService.getPurchases(type);
            for (String[] purchase : purchases) {
                try {
                    JSONObject data = new JSONObject(purchase[0]);
                    // purchase[0] is the purchase JSON and purchase[1] its signature; a
                    // purchaseState missing from the JSON reads as -1 and is rejected, like any
                    // state other than 0.
                    if (verifySignature(purchase[0], purchase[1]) && data.optInt("purchaseState", -1) == 0
                            && packageName.equals(data.optString("packageName"))) {
                        owned.add(type + ":" + data.optString("developerPayload"));
                    }
                } catch (Exception e) {
                    // A purchase whose JSON doesn't parse is skipped, and the loop goes on with
                    // the others.
                    e.printStackTrace();
                }
            }
        }
    }

    // SHA1withRSA signature of the purchase data by the app's Google Play key.
    protected boolean verifySignature(String data, String signature) {
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The key is rebuilt from base64 on each call; a missing or malformed key throws and
            // yields false, so no Google purchase then counts as owned.
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    protected SharedPreferences amazonSkus() {
        // Amazon receipts carry only the SKU, so the key each SKU was bought for is stored here
        // and kept across starts.
        return context.getSharedPreferences("PS_SubscriptionManager", Context.MODE_PRIVATE);
    }

    protected class AmazonObserver extends PurchasingObserver {

        public AmazonObserver(Context context) {
            super(context);
        }

        @Override
        public void onSdkAvailable(boolean isSandboxMode) {
            // Setup isn't done yet; it completes when the user id answer arrives.
            PurchasingManager.initiateGetUserIdRequest();
        }

        @Override
        public void onGetUserIdResponse(GetUserIdResponse response) {
            // Any status other than SUCCESSFUL reports billing as not supported, and the user id
            // is then null.
            boolean ok = response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL;
            setupFinished(ok, ok ? response.getUserId() : null);
        }

        @Override
        public void onItemDataResponse(ItemDataResponse response) {
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                // On a failed request owned keeps its previous contents, but the listeners are
                // still answered below.
                owned.clear();
                for (Receipt receipt : response.getReceipts()) {
                    // A receipt counts only if its SKU was bought through onPurchaseResponse() in
                    // this app's data; SKUs without a stored key are skipped.
                    String key = amazonSkus().getString(receipt.getSku(), null);
                    if (key != null) {
                        owned.add(key);
                    }
                }
            }
            purchasesRefreshed();
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            // Taking and clearing the listener makes each purchase answered once; an answer with
            // nothing pending, or one arriving after destroy(), is dropped.
            PS_Misc.PurchaseListener listener = amazonPurchaseListener;
            amazonPurchaseListener = null;
            if (listener == null || destroyed) {
                return;
            }
            PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
            // An item that is already owned also counts, and its SKU mapping is stored as for a
            // new purchase.
            boolean success = status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
                    || status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
            if (success) {
                amazonSkus().edit().putString(amazonPurchaseSku, amazonPurchaseKey).commit();
                owned.add(amazonPurchaseKey);
            }
            purchaseFinished(listener, success);
        }
    }
}
