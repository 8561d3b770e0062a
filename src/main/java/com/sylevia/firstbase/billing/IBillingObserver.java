/*
 * Callback contract for billing events: support check, restored transactions, purchase state
 * changes per order and product, purchase request responses, and pending intents that start a
 * purchase.
 */
package com.sylevia.firstbase.billing;

import android.app.PendingIntent;

import com.sylevia.firstbase.billing.model.Transaction;
import com.sylevia.firstbase.billing.request.ResponseCode;

public interface IBillingObserver {

    public void onBillingChecked(boolean supported);

    public void onTransactionsRestored();

    public void onPurchaseStateChanged(String orderId, String productId, Transaction.PurchaseState purchaseState);
    
    public void onRequestPurchaseResponse(String itemId, ResponseCode response);
    
    public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent);

}
