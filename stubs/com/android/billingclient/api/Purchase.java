// Stand-in for Google Play Billing: Purchase, one purchase the store reports.
// Nothing in the app makes one; only a test does (BillingClient.setTestPurchase).
package com.android.billingclient.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;

public final class Purchase {
    private final String orderId;
    private final String packageName;
    private final ArrayList<String> skus;
    private final long purchaseTime;
    private final String purchaseToken;
    private final int purchaseState;
    private final String signature;
    boolean autoRenewing;

    /**
     * Google Play Billing's constructor takes the store's purchase JSON and its signature; this
     * one takes the fields one by one and sets the purchase time to now.
     */
    public Purchase(String orderId, String packageName, String sku, String purchaseToken, int purchaseState, String signature) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.skus = new ArrayList<>(Collections.singletonList(sku));
        this.purchaseTime = System.currentTimeMillis();
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * This is always empty here, while the library reads developerPayload from the purchase JSON.
     */
    public String getDeveloperPayload() {
        return "";
    }

    /** Whether the purchase renews by itself (subscriptions). */
    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    /**
     * Whether the purchase is acknowledged. Purchases leave this stand-in when consumed, so an
     * owned one never is.
     */
    public boolean isAcknowledged() {
        return false;
    }

    public String getOriginalJson() {
        JsonObject json = new JsonObject();
        json.addProperty("orderId", orderId);
        json.addProperty("packageName", packageName);
        json.addProperty("productId", skus.get(0));
        json.addProperty("purchaseTime", purchaseTime);
        json.addProperty("purchaseState", purchaseState);
        json.addProperty("purchaseToken", purchaseToken);
        json.addProperty("autoRenewing", autoRenewing);
        return json.toString();
    }

    /**
     * The library's PurchaseState also has UNSPECIFIED_STATE, which is 0.
     */
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
