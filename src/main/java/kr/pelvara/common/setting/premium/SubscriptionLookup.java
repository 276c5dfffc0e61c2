/*
 * Receives the server's subscription product and asks the activity's billing client for that
 * product's subscription details. If the store returns at least one entry, the price is shown per
 * month and the payment button is set to open PaymentActivity. It keeps a reference to the
 * activity to reach the billing client and the views.
 */
package kr.pelvara.common.setting.premium;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import app.chat.IdRes;
import app.chat.StringIds;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import kr.pelvara.common.payment.PaymentActivity;
import kr.pelvara.common.payment.SubscribeDto;

final class SubscriptionLookup implements Function1<SubscribeDto, Unit> {

    private final PremiumSubscriptionActivity activity;

    SubscriptionLookup(PremiumSubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(SubscribeDto dto) {
        // Requests a single product id as a subscription (SUBS) type.
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(CollectionsKt.listOf(dto.getProductId()))
                .build();
        // The query is asynchronous; invoke returns before the callback runs.
        PremiumSubscriptionActivity.getBillingClient(activity).querySkuDetailsAsync(params, (billingResult, detailsList) -> {
            // A null or empty result leaves the price hidden and gives the payment button no
            // listener from here.
            if (detailsList != null) {
                // Only the first returned entry is used.
                SkuDetails details = CollectionsKt.firstOrNull(detailsList);
                if (details != null) {
                    activity.runOnUiThread(() -> {
                        TextView priceView = activity.findViewById(IdRes.siaps_3_price);
                        priceView.setVisibility(View.VISIBLE);
                        // The text is the store's formatted price, a slash and the month string.
                        priceView.setText(details.getPrice() + "/" + activity.getString(
                                StringIds.jung_premium_subscription_month));
                    });
                    ((Button) activity.findViewById(IdRes.siaps_payment_button)).setOnClickListener(view ->
                            activity.startActivity(new Intent(activity, PaymentActivity.class)));
                }
            }
        });
        return Unit.INSTANCE;
    }
}
