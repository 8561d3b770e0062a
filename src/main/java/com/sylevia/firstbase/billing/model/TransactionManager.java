/*
 * Reads and writes purchase records in the local billing database through BillingDB. Every public
 * method opens its own BillingDB, runs one insert or query, and closes it before returning. All of
 * them are synchronized on the class, so calls from different threads run one at a time.
 */
package com.sylevia.firstbase.billing.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class TransactionManager {

    public synchronized static void addTransaction(Context context,
                                                   Transaction transaction) {
        BillingDB billingDB = new BillingDB(context);
        billingDB.insert(transaction);
        billingDB.close();
    }

    /** Determines if the item has been purchased. */
    public synchronized static boolean isPurchased(Context context,
                                                   String productId) {
        // True once at least one PURCHASED row exists for the product; rows in other states are
        // not counted.
        return countPurchases(context, productId) > 0;
    }

    /** Counts all the purchases of a product. */
    public synchronized static int countPurchases(Context context,
                                                  String productId) {
        int count = 0;
        BillingDB billingDB = new BillingDB(context);
        // Only rows for this product in the PURCHASED state are matched; a null cursor leaves the
        // count at 0.
        Cursor cursor = billingDB.queryTransactions(productId, Transaction.PurchaseState.PURCHASED);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        billingDB.close();

        return count;
    }

    /** Gets a list of all the transactions in the db. */
    public synchronized static List<Transaction> getTransactions(Context context) {
        BillingDB billingDB = new BillingDB(context);
        Cursor cursor = billingDB.queryTransactions();
        List<Transaction> list = cursorToList(cursor);
        billingDB.close();
        return list;
    }

    /**
     * Not synchronized itself; it is only called from the synchronized getters. Reads the cursor
     * row by row, closes it, and returns an empty list for a null cursor.
     */
    private static List<Transaction> cursorToList(Cursor cursor) {
        List<Transaction> list = new ArrayList<Transaction>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Transaction purchase = BillingDB.createTransaction(cursor);
                list.add(purchase);
            }
            cursor.close();
        }
        return list;
    }

    /** Gets a list of all the transactions for a product from the db. */
    public synchronized static List<Transaction> getTransactions(Context context,
                                                                 String productId) {
        BillingDB billingDB = new BillingDB(context);
        Cursor cursor = billingDB.queryTransactions(productId);
        List<Transaction> list = cursorToList(cursor);
        billingDB.close();
        return list;
    }
}
