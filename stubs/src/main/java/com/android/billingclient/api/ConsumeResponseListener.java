// Stand-in for Play Billing (com.android.billingclient.api, the SkuDetails-era API): see BillingClient.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
