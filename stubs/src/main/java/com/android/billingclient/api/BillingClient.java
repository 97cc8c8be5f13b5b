// Stand-in for Play Billing (com.android.billingclient.api, the SkuDetails-era API). It answers UNPAID:
// setup is OK, but there are no products, no purchase history and the purchase flow is cancelled, unless
// a test's own call fills the lists below (products, purchases, purchaseHistory). Consuming a purchase
// removes it from purchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /** Filled only by a test's own call. */
    public static final List<SkuDetails> products = new ArrayList<>();
    /** Filled only by a test's own call: what the next purchase flow returns. */
    public static final List<Purchase> purchases = new ArrayList<>();
    /** Filled only by a test's own call. */
    public static final List<PurchaseHistoryRecord> purchaseHistory = new ArrayList<>();

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always finishes as OK, at once, inside this call; Play Billing binds to the Play
        // Store service and answers later.
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        historyListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>(purchaseHistory));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (params.skus.contains(details.getSku())) found.add(details);
        }
        detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = result(purchases.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK);
        // The listener runs before this method returns.
        listener.onPurchasesUpdated(result, purchases.isEmpty() ? null : new ArrayList<>(purchases));
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        purchases.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        consumeListener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
    }
}
