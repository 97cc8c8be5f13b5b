// Stand-in for Play Billing (com.android.billingclient.api, the SkuDetails-era API): see BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
