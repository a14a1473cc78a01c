// Stand-in for the Google Play Store's in-app billing service (IAB v3), as com.sollario.subscriptionsdk calls it.
// Billing is supported and nothing is owned; a purchase ends as "user cancelled" (an owned item answers
// "already owned"). Only a test's own call to addOwnedPurchase() makes a purchase exist.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    // {type, productId, purchaseData, signature}
    private static final List<String[]> owned = new ArrayList<String[]>();

    public static int isBillingSupported(String type) {
        return RESULT_OK;
    }

    // The owned purchases of the type ("inapp" or "subs") as {purchaseData JSON, signature}.
    public static synchronized List<String[]> getPurchases(String type) {
        List<String[]> purchases = new ArrayList<String[]>();
        for (String[] purchase : owned) {
            if (purchase[0].equals(type)) {
                purchases.add(new String[]{purchase[2], purchase[3]});
            }
        }
        return purchases;
    }

    // The buy flow: the user does not pay.
    public static synchronized int buy(String productId, String type, String developerPayload) {
        for (String[] purchase : owned) {
            if (purchase[0].equals(type) && purchase[1].equals(productId)) {
                return RESULT_ITEM_ALREADY_OWNED;
            }
        }
        return RESULT_USER_CANCELED;
    }

    // Test hook: an owned purchase. purchaseData is the JSON the store signs
    // ({"productId","packageName","purchaseState":0,"developerPayload": edition or publication guid}).
    public static synchronized void addOwnedPurchase(String type, String productId, String purchaseData, String signature) {
        owned.add(new String[]{type, productId, purchaseData, signature});
    }
}
