// Stand-in for Amazon In-App Purchasing 1.x's PurchaseUpdatesResponse: no receipts; FAILED when the store has no user.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String userId;
    private final Offset offset;

    PurchaseUpdatesResponse(String userId, Offset offset) {
        this.userId = userId;
        this.offset = offset;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return userId != null ? PurchaseUpdatesRequestStatus.SUCCESSFUL : PurchaseUpdatesRequestStatus.FAILED;
    }

    public String getUserId() {
        return userId;
    }

    public Set<Receipt> getReceipts() {
        return Collections.emptySet();
    }

    public Offset getOffset() {
        return offset;
    }

    /**
     * Always false here; the real store returns true while more updates remain to fetch.
     */
    public boolean isMore() {
        return false;
    }
}
