// Stand-in for Play Billing (com.android.billingclient.api, the SkuDetails-era API): see BillingClient.
// As in the library, built from the purchase's JSON ("purchaseToken").
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject json;

    /**
     * Signature dropped here; Play Billing keeps it.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }
}
