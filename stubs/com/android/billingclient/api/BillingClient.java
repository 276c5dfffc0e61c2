// Stand-in for Google Play Billing: BillingClient, the connection to the Play Store.
// It answers as a store where this user has paid for nothing: setup succeeds, no purchases are
// owned, the catalogue is empty and every purchase flow ends cancelled. Only a test changes that,
// through the static setTest... hooks below, which no app code calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    private static final List<SkuDetails> testCatalogue = new ArrayList<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static final List<String> ownedTypes = new ArrayList<>();
    private static Purchase testPurchase;
    private static final List<BillingClient> connected = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Test hook: the products the store knows from now on. */
    public static void setTestCatalogue(List<SkuDetails> catalogue) {
        testCatalogue.clear();
        testCatalogue.addAll(catalogue);
    }

    /** Test hook: the next launched purchase flow ends with this purchase instead of a cancel. */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    /** Test hook: how many clients have started a connection and not ended it. */
    public static int connectionsForTest() {
        return connected.size();
    }

    /** Test hook: back to the empty store with nothing owned. */
    public static void resetForTest() {
        testCatalogue.clear();
        ownedPurchases.clear();
        ownedTypes.clear();
        testPurchase = null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        if (!connected.contains(this)) connected.add(this);
        mainHandler.post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public void endConnection() {
        connected.remove(this);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (int i = 0; i < ownedPurchases.size(); i++) {
            if (ownedTypes.get(i).equals(skuType)) {
                purchases.add(ownedPurchases.get(i));
            }
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(ok(), purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : testCatalogue) {
            if (details.getType().equals(params.skuType) && params.skusList.contains(details.getSku())) {
                found.add(details);
            }
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(ok(), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = testPurchase;
        testPurchase = null;
        if (purchase == null || !purchase.getSkus().contains(params.skuDetails.getSku())) {
            mainHandler.post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, ""), null));
            return ok();
        }
        purchase.autoRenewing = SkuType.SUBS.equals(params.skuDetails.getType());
        ownedPurchases.add(purchase);
        ownedTypes.add(params.skuDetails.getType());
        mainHandler.post(() -> listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase)));
        return ok();
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        for (int i = 0; i < ownedPurchases.size(); i++) {
            if (ownedPurchases.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                ownedPurchases.remove(i);
                ownedTypes.remove(i);
                break;
            }
        }
        mainHandler.post(() -> responseListener.onConsumeResponse(ok(), params.purchaseToken));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }
}
