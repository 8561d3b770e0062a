/*
 * Stores purchases in an SQLite table keyed by order id. The constructor opens the writable
 * database at once, which creates the table through Helper.onCreate on first use. insert writes a
 * Transaction with its state as the PurchaseState ordinal. The three queries return cursors over
 * COLUMNS: all rows, one product's rows, or one product's rows in one state. createTransaction
 * turns the current row back into a Transaction, and the caller closes the cursors it gets.
 */
package com.sylevia.firstbase.billing.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local purchase ledger behind TransactionManager: one row per order, kept in its own
 * database file. Inserting an order that is already stored replaces it, so a later state (for
 * example a refund) overrides the earlier one.
 */
public class BillingDB {
    private static final String DB_NAME = "billing.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_TRANSACTIONS = "purchases";
    /**
     * Primary key, so inserting an order id that is already stored replaces that row.
     */
    private static final String COLUMN_ORDER_ID = "_id";
    private static final String COLUMN_PRODUCT_ID = "productId";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_PURCHASE_TIME = "purchaseTime";
    /** The order createTransaction reads the columns in. */
    private static final String[] COLUMNS = {
            COLUMN_ORDER_ID, COLUMN_PRODUCT_ID, COLUMN_STATE, COLUMN_PURCHASE_TIME
    };

    private final Helper mHelper;
    private final SQLiteDatabase mDb;

    public BillingDB(Context context) {
        mHelper = new Helper(context);
        // Opening here runs onCreate on a new file, so every later call can rely on the table
        // existing.
        mDb = mHelper.getWritableDatabase();
    }

    public void close() {
        mHelper.close();
    }

    public void insert(Transaction transaction) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ORDER_ID, transaction.orderId);
        values.put(COLUMN_PRODUCT_ID, transaction.productId);
        // Stored as the ordinal, for example REFUNDED as 2, so reordering PurchaseState changes
        // what stored rows mean.
        values.put(COLUMN_STATE, transaction.purchaseState.ordinal());
        values.put(COLUMN_PURCHASE_TIME, transaction.purchaseTime);
        mDb.replace(TABLE_TRANSACTIONS, null, values);
    }

    public Cursor queryTransactions() {
        return mDb.query(TABLE_TRANSACTIONS, COLUMNS, null, null, null, null, null);
    }

    public Cursor queryTransactions(String productId) {
        return mDb.query(TABLE_TRANSACTIONS, COLUMNS, COLUMN_PRODUCT_ID + " = ?",
                new String[]{productId}, null, null, null);
    }

    /**
     * The state is matched by its ordinal as text, for example PURCHASED gives "0".
     */
    public Cursor queryTransactions(String productId, Transaction.PurchaseState state) {
        return mDb.query(TABLE_TRANSACTIONS, COLUMNS, COLUMN_PRODUCT_ID + " = ? AND " + COLUMN_STATE + " = ?",
                new String[]{productId, String.valueOf(state.ordinal())}, null, null, null);
    }

    /** Reads the row the cursor stands on; the cursor must come from one of the queries above. */
    public static Transaction createTransaction(Cursor cursor) {
        // Indexes 0 to 3 follow COLUMNS, and a state code outside PurchaseState's range throws
        // from valueOf.
        return new Transaction(cursor.getString(0), cursor.getString(1),
                Transaction.PurchaseState.valueOf(cursor.getInt(2)), cursor.getLong(3));
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_TRANSACTIONS + " ("
                    + COLUMN_ORDER_ID + " TEXT PRIMARY KEY, "
                    + COLUMN_PRODUCT_ID + " TEXT, "
                    + COLUMN_STATE + " INTEGER, "
                    + COLUMN_PURCHASE_TIME + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
