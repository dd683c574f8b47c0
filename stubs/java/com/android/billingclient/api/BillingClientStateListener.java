// Stand-in for the Play Billing Library 1.x (only 4.0+ is served): told when the client's
// connection setup has finished.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(@BillingClient.BillingResponse int responseCode);
}
