/*
 * Stand-in for Google Play's in-app billing service (the store the app's BillingController asks
 * whether billing works, to buy a product and to restore purchases), which cannot be had here.
 * It says billing is supported (a test may say otherwise, as on a device without the store) and
 * answers every purchase request as failed: no payment is taken and no order made. Only a test may
 * make it answer "purchased", for one request, through answerPurchasedForNextRequest(); nothing
 * else changes that.
 */
package com.google.play.billing;

import java.util.ArrayList;
import java.util.List;

public final class PlayBillingService {
    /** Response codes, as the service numbers them. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 6;

    /** Purchase states, as the service numbers them. */
    public static final int PURCHASED = 0;
    public static final int CANCELED = 1;

    /** The service's answer about one product. orderId is null when no order was made. */
    public static final class Purchase {
        public final String productId;
        public final int responseCode;
        public final int purchaseState;
        public final String orderId;
        public final long purchaseTime;

        Purchase(String productId, int responseCode, int purchaseState, String orderId, long purchaseTime) {
            this.productId = productId;
            this.responseCode = responseCode;
            this.purchaseState = purchaseState;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
        }
    }

    private static boolean purchaseNextRequest = false;
    private static int ordersMade = 0;
    private static boolean billingSupported = true;

    private PlayBillingService() {
    }

    public static synchronized boolean isBillingSupported() {
        return billingSupported;
    }

    /** Answers the request to buy productId: failed, unpaid, unless a test asked for one purchase. */
    public static synchronized Purchase requestPurchase(String productId) {
        long now = System.currentTimeMillis();
        if (purchaseNextRequest) {
            purchaseNextRequest = false;
            ordersMade++;
            return new Purchase(productId, RESULT_OK, PURCHASED, "order." + now + "." + ordersMade, now);
        }
        return new Purchase(productId, RESULT_ERROR, CANCELED, null, now);
    }

    /**
     * The purchases to restore. The service restores only products sold as managed; no request
     * tells it a product is managed, so it has none to give back.
     */
    public static List<Purchase> restoreTransactions() {
        return new ArrayList<Purchase>();
    }

    /** For tests only: the next purchase request is answered as purchased and paid. */
    public static synchronized void answerPurchasedForNextRequest() {
        purchaseNextRequest = true;
    }

    /** For tests only: whether the device has the store's billing (true until set otherwise). */
    public static synchronized void setBillingSupported(boolean supported) {
        billingSupported = supported;
    }
}
