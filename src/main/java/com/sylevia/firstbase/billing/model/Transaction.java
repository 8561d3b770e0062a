package com.sylevia.firstbase.billing.model;

/**
 * One purchase as the store reported it and as the local ledger (BillingDB) keeps it.
 */
public class Transaction {

    /** States of a purchase. The ordinal is the store's state code and the value stored in BillingDB. */
    public enum PurchaseState {
        PURCHASED, CANCELLED, REFUNDED;

        public static PurchaseState valueOf(int code) {
            return values()[code];
        }
    }

    public String orderId;
    public String productId;
    public PurchaseState purchaseState;
    /** Milliseconds since the epoch. */
    public long purchaseTime;

    public Transaction(String orderId, String productId, PurchaseState purchaseState, long purchaseTime) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
    }
}
