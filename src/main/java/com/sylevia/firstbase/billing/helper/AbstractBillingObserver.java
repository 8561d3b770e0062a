package com.sylevia.firstbase.billing.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import com.sylevia.firstbase.billing.IBillingObserver;
import com.sylevia.firstbase.util.MyLogger;

/**
 * Observer bound to the activity that shows the store: it remembers whether transactions were
 * restored and starts the store's checkout screen. Subclasses handle the billing answers.
 */
public abstract class AbstractBillingObserver implements IBillingObserver {
    private static final String TAG = "AbstractBillingObserver";

    protected Activity activity;
    private boolean transactionsRestored = false;

    public AbstractBillingObserver(Activity activity) {
        this.activity = activity;
    }

    public boolean isTransactionsRestored() {
        return transactionsRestored;
    }

    @Override
    public void onTransactionsRestored() {
        transactionsRestored = true;
    }

    /** Starts the store's checkout screen for the item. */
    @Override
    public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent) {
        try {
            activity.startIntentSender(purchaseIntent.getIntentSender(), null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            MyLogger.error(TAG, "purchase screen for " + itemId + " failed", e);
        }
    }
}
