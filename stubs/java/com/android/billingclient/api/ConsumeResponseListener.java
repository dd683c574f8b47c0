// Stand-in for the Play Billing Library 1.x (only 4.0+ is served): told how consuming a purchase
// token ended.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(@BillingClient.BillingResponse int responseCode, String purchaseToken);
}
