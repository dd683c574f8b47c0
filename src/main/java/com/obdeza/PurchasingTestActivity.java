/*
 * Starts a purchase of the in-app product named by the removingAdsId string one second after the
 * activity is created, through a BillingManager that reports back to the inner listener. When
 * billing setup finishes, the listener asks for purchases. Every purchase it then receives is
 * logged and its token is passed to consumeAsync.
 */
package com.obdeza;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.obdeza.Utils.BillingManager;
import com.obdeza.bromyMathEN.R;

import java.util.List;

public class PurchasingTestActivity extends AppCompatActivity {
    BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingManager = new BillingManager(this, new MyBillingUpdateListener());
        // A Handler built without a looper uses the current thread's looper, so the Runnable runs
        // on the UI thread 1000 ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                billingManager.initiatePurchaseFlow(getString(R.string.removingAdsId), null, BillingClient.SkuType.INAPP);
            }
        }, 1000);

    }

    /**
     * Non-static, so its callbacks can reach the activity's billingManager field.
     */
    public class MyBillingUpdateListener implements BillingManager.BillingUpdatesListener {


        @Override
        public void onBillingClientSetupFinished() {
            billingManager.queryPurchases();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            Log.d("aa", "here2-" + purchases.size());
            for (Purchase p : purchases) {
                Log.d("aa", p.getPurchaseToken() + "**********" + p.getOriginalJson());
                billingManager.consumeAsync(p.getPurchaseToken());
            }

        }

        @Override
        public void onConsumeFinished(String token, @BillingClient.BillingResponse int result) {

        }
    }




}
