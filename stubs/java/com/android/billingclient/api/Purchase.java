// Stand-in for the Play Billing Library 1.x (only 4.0+ is served): one owned in-app purchase,
// read from its JSON (productId, purchaseToken); tests build one from JSON to seed the client.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    private final String originalJson;
    private final String sku;
    private final String purchaseToken;

    /**
     * This takes no signature, unlike the real Purchase(json, signature), so nothing here can be
     * verified.
     */
    public Purchase(String originalJson) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.sku = json.optString("productId");
        this.purchaseToken = json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    /** Answer of BillingClient.queryPurchases: a response code and, when OK, the owned purchases. */
    public static class PurchasesResult {

        private final int responseCode;
        private final List<Purchase> purchasesList;

        public PurchasesResult(@BillingClient.BillingResponse int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        @BillingClient.BillingResponse
        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
