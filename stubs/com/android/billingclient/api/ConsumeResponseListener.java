// Stand-in for Google Play Billing: ConsumeResponseListener, told when a purchase token has been consumed.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
