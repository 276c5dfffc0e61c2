// Stand-in for Google Play Billing: PurchasesResponseListener, gets the owned purchases of a type.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
