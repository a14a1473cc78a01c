// Stand-in for Amazon In-App Purchasing 1.x's PurchaseResponse: this store sells nothing, so a purchase always fails.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

    private final String userId;

    PurchaseResponse(String userId) {
        this.userId = userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return PurchaseRequestStatus.FAILED;
    }

    public String getUserId() {
        return userId;
    }
}
