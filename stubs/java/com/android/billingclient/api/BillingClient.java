// Stand-in for the Play Billing Library 1.x (only 4.0+ is served, without BillingResponse). There
// is no billing service here, so the client answers as for an unpaid user: it connects (OK), a
// purchase flow ends without a purchase (USER_CANCELED, or ITEM_ALREADY_OWNED for an owned sku),
// and it owns only the purchases a test gave it with addPurchaseForTest. Owned purchases are kept
// in a static store so a test can seed it before a screen is built; resetForTest empties it.
// Every answer that the real library gives asynchronously is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingClient {

    /** Response codes. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Product types. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final List<Purchase> ownedPurchases = new ArrayList<Purchase>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is not used here, whereas the real client binds to the Play billing service
     * through it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required");
            }
            return new BillingClient(listener);
        }
    }

    // ---- test hooks (nothing in the app calls these) ----

    /** Makes the client own this purchase (as an INAPP purchase) until it is consumed. */
    public static void addPurchaseForTest(Purchase purchase) {
        synchronized (ownedPurchases) {
            ownedPurchases.add(purchase);
        }
    }

    /** A copy of the purchases the client owns now. */
    public static List<Purchase> getPurchasesForTest() {
        synchronized (ownedPurchases) {
            return new ArrayList<Purchase>(ownedPurchases);
        }
    }

    /** Forgets every purchase given by a test. */
    public static void resetForTest() {
        synchronized (ownedPurchases) {
            ownedPurchases.clear();
        }
    }

    // ---- client ----

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Once set, ready stays true in this stub, whereas the real isReady turns false
                // when the service disconnects.
                ready = true;
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Starts the purchase flow for sku. Returns OK when the flow was launched; its outcome comes
     * later through the PurchasesUpdatedListener, always without a purchase here.
     */
    @BillingResponse
    public int launchBillingFlow(Activity activity, String sku, @SkuType String skuType) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        final int outcome = SkuType.INAPP.equals(skuType) && findBySku(sku) != null
                ? BillingResponse.ITEM_ALREADY_OWNED
                : BillingResponse.USER_CANCELED;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(outcome, null);
            }
        });
        return BillingResponse.OK;
    }

    /** The purchases of this type the client owns now. */
    public Purchase.PurchasesResult queryPurchases(@SkuType String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        // Any type but INAPP gets OK with an empty list, whereas the real client reports the owned
        // purchases of that type, such as subscriptions.
        List<Purchase> result = SkuType.INAPP.equals(skuType)
                ? getPurchasesForTest()
                : new ArrayList<Purchase>();
        return new Purchase.PurchasesResult(BillingResponse.OK, result);
    }

    /** Consumes an owned purchase by its token: OK and the purchase is gone, or ITEM_NOT_OWNED. */
    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int code;
                if (!ready) {
                    code = BillingResponse.SERVICE_DISCONNECTED;
                } else {
                    code = removeByToken(purchaseToken)
                            ? BillingResponse.OK
                            : BillingResponse.ITEM_NOT_OWNED;
                }
                listener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    private static Purchase findBySku(String sku) {
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.getSku().equals(sku)) {
                    return purchase;
                }
            }
            return null;
        }
    }

    private static boolean removeByToken(String token) {
        synchronized (ownedPurchases) {
            Iterator<Purchase> it = ownedPurchases.iterator();
            while (it.hasNext()) {
                if (it.next().getPurchaseToken().equals(token)) {
                    it.remove();
                    return true;
                }
            }
            return false;
        }
    }
}
