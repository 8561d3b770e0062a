package com.sylevia.firstbase.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.play.billing.PlayBillingService;
import com.sylevia.firstbase.billing.model.Transaction;
import com.sylevia.firstbase.billing.model.TransactionManager;
import com.sylevia.firstbase.billing.request.ResponseCode;
import com.sylevia.firstbase.util.MyLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's billing service for the app. Every request is answered later, on the main
 * thread, to the observers registered when the answer arrives, so an observer registered right
 * after a request still gets its answer. Purchases the store reports are kept in the local ledger
 * (TransactionManager) before the observers hear of them.
 */
public class BillingController {
    private static final String TAG = "BillingController";

    private static final List<IBillingObserver> observers = new ArrayList<IBillingObserver>();

    public static synchronized void registerObserver(IBillingObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /** Accepts null and observers that were never registered. */
    public static synchronized void unregisterObserver(IBillingObserver observer) {
        observers.remove(observer);
    }

    private static synchronized List<IBillingObserver> currentObservers() {
        return new ArrayList<IBillingObserver>(observers);
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** Asks the store whether billing works; the answer goes to onBillingChecked. */
    public static void checkBillingSupported(Context context) {
        post(new Runnable() {
            @Override
            public void run() {
                boolean supported = PlayBillingService.isBillingSupported();
                MyLogger.info(TAG, "billing supported: " + supported);
                for (IBillingObserver observer : currentObservers()) {
                    observer.onBillingChecked(supported);
                }
            }
        });
    }

    /**
     * Asks the store to buy the product. The answer goes to onRequestPurchaseResponse and, when
     * the store reports an order, to onPurchaseStateChanged after the order is stored.
     *
     * @param confirm whether the store's purchase notice is acknowledged at once; the store
     *                stand-in does not repeat notices, so there is nothing left to acknowledge
     */
    public static void requestPurchase(Context context, final String productId, boolean confirm) {
        final Context appContext = context.getApplicationContext();
        post(new Runnable() {
            @Override
            public void run() {
                PlayBillingService.Purchase answer = PlayBillingService.requestPurchase(productId);
                ResponseCode response = ResponseCode.valueOf(answer.responseCode);
                MyLogger.info(TAG, "purchase of " + productId + ": " + response);
                for (IBillingObserver observer : currentObservers()) {
                    observer.onRequestPurchaseResponse(productId, response);
                }
                if (answer.orderId != null) {
                    purchaseStateChanged(appContext, answer);
                }
            }
        });
    }

    /** Asks the store for the purchases it restores; onTransactionsRestored follows them. */
    public static void restoreTransactions(Context context) {
        final Context appContext = context.getApplicationContext();
        post(new Runnable() {
            @Override
            public void run() {
                for (PlayBillingService.Purchase purchase : PlayBillingService.restoreTransactions()) {
                    purchaseStateChanged(appContext, purchase);
                }
                for (IBillingObserver observer : currentObservers()) {
                    observer.onTransactionsRestored();
                }
            }
        });
    }

    private static void purchaseStateChanged(Context context, PlayBillingService.Purchase purchase) {
        Transaction transaction = new Transaction(purchase.orderId, purchase.productId,
                Transaction.PurchaseState.valueOf(purchase.purchaseState), purchase.purchaseTime);
        TransactionManager.addTransaction(context, transaction);
        for (IBillingObserver observer : currentObservers()) {
            observer.onPurchaseStateChanged(transaction.orderId, transaction.productId, transaction.purchaseState);
        }
    }
}
