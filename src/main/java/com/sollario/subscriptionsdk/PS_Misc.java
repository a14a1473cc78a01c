/*
 * Groups the callbacks PS_SubscriptionManager answers: billing ready or not supported on a
 * platform, purchases verified, a purchase's success or failure, and transactions restored.
 */
package com.sollario.subscriptionsdk;

public class PS_Misc {

    public interface BillingReadyListener {
        void onBillingReady(String userId);

        void onBillingNotSupported(int platform);
    }

    public interface SubscriptionsVerifiedListener {
        void onSubscriptionsVerified();
    }

    public interface PurchaseListener {
        void onPurchaseSuccess();

        void onPurchaseFail();
    }

    public interface TransactionRestoreListener {
        void onTransactionsRestored();
    }
}
