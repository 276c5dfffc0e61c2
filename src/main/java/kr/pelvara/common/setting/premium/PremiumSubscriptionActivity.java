/*
 * Builds the premium subscription screen from two independent loads. The billing client connects
 * first, and once setup succeeds the server's subscription product id is fetched and passed to
 * SubscriptionLookup, which queries the store price. Separately, the server's benefit data fills
 * in the description and, depending on the subscription state, an expiry line. The billingClient
 * field is shared with SubscriptionLookup and with the disconnect handler through
 * getBillingClient. It is ended in onDestroy.
 */
package kr.pelvara.common.setting.premium;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import base.BaseActivity;
import app.chat.IdRes;
import app.chat.LayoutRes;
import app.chat.StringIds;
import app.util.ApiProvider;
import app.util.AppUtilsKt;
import app.util.SchedulerExtensionsKt;

import java.text.SimpleDateFormat;

import kotlin.Unit;

public final class PremiumSubscriptionActivity extends BaseActivity {

    /**
     * Assigned in onCreate, so it is null before then. SubscriptionLookup reads it through
     * getBillingClient.
     */
    private BillingClient billingClient;

    public static final BillingClient getBillingClient(PremiumSubscriptionActivity activity) {
        return activity.billingClient;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_premium_subscribe);
        setTitle(StringIds.jung_premium_subscription_title);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Zero elevation removes the action bar's shadow.
            actionBar.setElevation(0f);
        }

        // init billing client
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> { })
                .build();
        // Setup runs asynchronously, and the result arrives in this listener.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A failed setup shows an error toast and closes the screen, so no product lookup
                // takes place.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    AppUtilsKt.showToastResourceDefaults(PremiumSubscriptionActivity.this,
                            StringIds.jung_payment_system_error, 0, 2, null);
                    PremiumSubscriptionActivity.this.finish();
                    return;
                }

                // The product id is fetched only once billing is ready, with a progress indicator
                // shown, and the result goes to SubscriptionLookup.
                SchedulerExtensionsKt.subscribeWithProgressDefaults(ApiProvider.getApiService().subscribeProductId(),
                        PremiumSubscriptionActivity.this,
                        new SubscriptionLookup(PremiumSubscriptionActivity.this), null, 4, null);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects with the same listener, so each later successful setup fetches the
                // product id and queries the price again.
                getBillingClient(PremiumSubscriptionActivity.this).startConnection(this);
            }
        });

        // Runs at the same time as billing setup and does not depend on it; the request is retried
        // through the retry helper.
        SchedulerExtensionsKt.subscribeWithRetryDefaults(ApiProvider.getApiService().getSubscribeBenefit(),
                this, benefitDto -> {
                    ((TextView) findViewById(IdRes.siaps_2_content)).setText(benefitDto.getBenefitDescription());
                    // Pattern gives date and 24-hour time with seconds.
                    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SubscribeState state = benefitDto.getState();
                    TextView dateView = findViewById(IdRes.siaps_3_date);
                    // ACTIVE and CANCEL both show the expiry time, each in its own string; any
                    // other state hides the date view.
                    if (state == SubscribeState.ACTIVE) {
                        dateView.setVisibility(View.VISIBLE);
                        dateView.setText(getString(StringIds.jung_premium_subscription_benefit_auto,
                                String.valueOf(simpleFormat.format(benefitDto.getExpiredAt()))));
                    } else if (state == SubscribeState.CANCEL) {
                        dateView.setVisibility(View.VISIBLE);
                        dateView.setText(getString(StringIds.jung_premium_subscription_benefit_to,
                                String.valueOf(simpleFormat.format(benefitDto.getExpiredAt()))));
                    } else {
                        dateView.setVisibility(View.GONE);
                    }
                    return Unit.INSTANCE;
                }, null, 4, null);

        PremiumSubscriptionActivity activity = this;
        ((LinearLayout) findViewById(IdRes.siaps_3_play_store_scripts_button)).setOnClickListener(view -> {
            // An ACTION_VIEW intent with an http URL opens the store's subscription management
            // page in whichever app handles it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            String url = "http://play.google.com/store/account/subscriptions";
            browserIntent.setData(Uri.parse(url));
            activity.startActivity(browserIntent);
        });
    }

    /**
     * Ends the store connection, so the disconnect handler no longer reconnects it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingClient.endConnection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow, which closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
