// Stand-in for Amazon In-App Purchasing 1.x's PurchasingManager: a store that answers unpaid (no purchases, no user id).
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager {
    private static PurchasingObserver observer;
    private static String userId;

    // Test hook: the signed-in store user; none by default.
    public static void setTestUserId(String id) {
        userId = id;
    }

    public static void registerObserver(final PurchasingObserver o) {
        observer = o;
        post(() -> o.onSdkAvailable(false));
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = UUID.randomUUID().toString();
        final String id = userId;
        post(() -> observer.onGetUserIdResponse(new GetUserIdResponse(id)));
        return requestId;
    }

    /**
     * The sku is ignored: the answer depends only on the test user id and no purchase screen
     * opens, whereas the real SDK buys the given SKU.
     */
    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = UUID.randomUUID().toString();
        final String id = userId;
        post(() -> observer.onPurchaseResponse(new PurchaseResponse(id)));
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = UUID.randomUUID().toString();
        final String id = userId;
        post(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, offset)));
        return requestId;
    }

    private static void post(final Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (observer != null) {
                call.run();
            }
        });
    }
}
