// Stand-in for Google Play Billing: PurchasesUpdatedListener, gets the outcome of every launched purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
