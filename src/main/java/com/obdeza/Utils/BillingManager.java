/*
 * Every request goes through executeServiceRequest, which runs it at once when connected or queues
 * it and starts at most one connection at a time. The connection callback drains the queue in
 * order on success and drops it on failure. The constructor queues the setup-finished notice like
 * any other request, so the listener hears it first once connected. consumeAsync records tokens in
 * tokensToBeConsumed and refuses any token it has already been given.
 */
package com.obdeza.Utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps the billing client for the screens: connects on construction, launches purchase flows,
 * queries owned in-app purchases and consumes them, and reports everything to one
 * BillingUpdatesListener. Requests made before the client is connected wait for the connection
 * and run, in order, once it is up.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    /** Receives the results of the billing requests. */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, @BillingClient.BillingResponse int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity activity;
    private final BillingUpdatesListener updatesListener;
    private final BillingClient billingClient;

    /**
     * Becomes true only after a successful setup and goes back to false when a setup fails.
     */
    private boolean serviceConnected;
    /**
     * True while a startConnection call waits for its callback, so requests arriving meanwhile are
     * only queued and do not open a second connection.
     */
    private boolean connecting;
    /**
     * Requests waiting for the connection, in arrival order; the setup callback empties it whether
     * setup succeeds or not.
     */
    private final List<Runnable> pendingRequests = new ArrayList<Runnable>();
    /**
     * Nothing here removes a token, so each token is sent for consumption at most once per
     * manager.
     */
    private final Set<String> tokensToBeConsumed = new HashSet<String>();

    public BillingManager(Activity activity, BillingUpdatesListener updatesListener) {
        this.activity = activity;
        this.updatesListener = updatesListener;
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // Queued like any request, so onBillingClientSetupFinished fires only after a successful
        // connection and not at all when setup fails.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingManager.this.updatesListener.onBillingClientSetupFinished();
            }
        });
    }

    /** Starts the purchase flow for skuId (oldSkus only matters for subscription upgrades). */
    public void initiatePurchaseFlow(final String skuId, final ArrayList<String> oldSkus,
                                     @BillingClient.SkuType final String billingType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Launching purchase flow for " + skuId + " (" + billingType + ")");
                // A response other than OK is only logged; the listener hears nothing about a flow
                // that did not launch.
                int response = billingClient.launchBillingFlow(activity, skuId, billingType);
                if (response != BillingClient.BillingResponse.OK) {
                    Log.w(TAG, "Purchase flow for " + skuId + " not launched, response " + response);
                }
            }
        });
    }

    /** Asks for the owned in-app purchases and reports them through onPurchasesUpdated. */
    public void queryPurchases() {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult result =
                        billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
                    // A null list becomes an empty one, so the listener never receives null here.
                    List<Purchase> purchases = result.getPurchasesList() != null
                            ? result.getPurchasesList()
                            : new ArrayList<Purchase>();
                    updatesListener.onPurchasesUpdated(purchases);
                } else {
                    Log.w(TAG, "queryPurchases failed, response " + result.getResponseCode());
                }
            }
        });
    }

    /** Consumes a purchase token once; a token already being consumed is ignored. */
    public void consumeAsync(final String purchaseToken) {
        // The check and the add happen before the request is queued, so a second call with the
        // same token is refused even while the first still waits for the connection.
        if (tokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token already being consumed: " + purchaseToken);
            return;
        }
        tokensToBeConsumed.add(purchaseToken);
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(int responseCode, String token) {
                        // The response code is passed through unchanged, failures included; the
                        // token stays in tokensToBeConsumed either way.
                        updatesListener.onConsumeFinished(token, responseCode);
                    }
                });
            }
        });
    }

    /** Outcome of a purchase flow, from the billing client. */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            // As in queryPurchases, null becomes an empty list; a cancelled or failed flow only
            // logs and the listener is not called.
            updatesListener.onPurchasesUpdated(purchases != null ? purchases : new ArrayList<Purchase>());
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            Log.i(TAG, "Purchase flow cancelled by the user");
        } else {
            Log.w(TAG, "Purchase flow ended with response " + responseCode);
        }
    }

    /** Runs the request now if connected, otherwise once the connection is up. */
    private void executeServiceRequest(Runnable request) {
        // isReady is checked as well, so a client that dropped after connecting sends the request
        // down the queue-and-reconnect path instead of running it.
        if (serviceConnected && billingClient.isReady()) {
            request.run();
            return;
        }
        pendingRequests.add(request);
        startServiceConnection();
    }

    private void startServiceConnection() {
        if (connecting) {
            return;
        }
        connecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                connecting = false;
                // The queue is copied and cleared before any request runs, so requests added while
                // these run cannot disturb the loop.
                List<Runnable> requests = new ArrayList<Runnable>(pendingRequests);
                pendingRequests.clear();
                if (responseCode == BillingClient.BillingResponse.OK) {
                    serviceConnected = true;
                    for (Runnable request : requests) {
                        request.run();
                    }
                } else {
                    // On failure the queued requests are dropped, not retried; since connecting is
                    // already false, the next request starts a fresh connection.
                    serviceConnected = false;
                    Log.w(TAG, "Billing setup failed, response " + responseCode);
                }
            }
        });
    }
}
