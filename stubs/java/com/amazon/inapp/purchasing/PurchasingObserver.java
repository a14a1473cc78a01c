// Stand-in for Amazon In-App Purchasing 1.x's observer base class; the store's answers arrive here on the main thread.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class PurchasingObserver {
    public PurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {}
    public void onGetUserIdResponse(GetUserIdResponse response) {}
    public void onItemDataResponse(ItemDataResponse response) {}
    public void onPurchaseResponse(PurchaseResponse response) {}
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {}
}
