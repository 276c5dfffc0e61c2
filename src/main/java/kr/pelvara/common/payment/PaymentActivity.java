/*
 * Runs the store screen. It connects a BillingClient, recovers purchases left unfinished, lists
 * the server's point items that the store also knows, and shows the monthly subscription offer to
 * non-premium users. Every purchase, whether recovered or new, goes through processPurchase: the
 * server verifies it, and the purchase is consumed only after that call succeeds.
 * refreshUserPoints and reloadPurchases run again after each purchase and on each RefreshEvent, so
 * the point count and the pending indicator follow the latest state. billingClient is shared by
 * all of these and lives from onCreate until onDestroy ends its connection.
 */
package kr.pelvara.common.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiService;

import base.BaseActivity;

import bus.EventBus;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import app.ui.SpacingItemDecoration;

import event.JoinRoomEvent;
import event.RefreshEvent;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import kr.pelvara.common.R;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.setting.premium.SubscribeBenefitDto;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import app.common.ChatUser;

import app.util.ApiProvider;
import app.util.AppUtilsKt;
import app.util.DensityUtil;
import app.util.Prefs;
import app.util.RxExtensionsKt;
import app.util.SchedulerExtensionsKt;

/**
 * Registered as the listener of its own billingClient, so every launchBillingFlow result on this
 * screen arrives in onPurchasesUpdated.
 */
public final class PaymentActivity extends BaseActivity implements PurchasesUpdatedListener {
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment_activity);
        setTitle(R.string.activity_payment);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Two-column grid; the decoration adds 4dp of horizontal spacing and 8dp of bottom
        // spacing, converted to pixels for the screen density.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        int horizontalSpacing = (int)DensityUtil.INSTANCE.dpToPx(4.0f);
        int bottomSpacing = (int)DensityUtil.INSTANCE.dpToPx(8.0f);
        recyclerView.addItemDecoration(new SpacingItemDecoration(horizontalSpacing, bottomSpacing));

        // enablePendingPurchases lets the store report purchases in the pending state, which the
        // code below counts and flags; setListener(this) routes purchase results to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0.0f);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // All store work, including purchase recovery and the item list, waits for this setup
        // callback; any non-OK result closes the screen.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    AppUtilsKt.showToastResourceDefaults(PaymentActivity.this, R.string.rest_fail, 0, 2, null);
                    PaymentActivity.this.finish();
                    return;
                }

                // The store still returns INAPP items that were bought but never consumed, so an
                // interrupted purchase gets another verification attempt here each time setup
                // succeeds.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, purchaseList) -> {
                    /**
                     * 수신된 구매는 다시 시도해야 한다.
                     */
                    Map<Integer, List<Purchase>> rst = new LinkedHashMap<>();
                    // Groups the purchases by state in first-seen order; for example, states [1,
                    // 2, 1] give {1: two purchases, 2: one purchase}.
                    for (Purchase purchase : purchaseList) {
                        Integer state = purchase.getPurchaseState();
                        List<Purchase> group = rst.get(state);
                        if (group == null) {
                            group = new ArrayList<>();
                            rst.put(state, group);
                        }
                        group.add(purchase);
                    }
                    // Each completed purchase is verified and consumed again, and reloadPurchases
                    // serves as its done callback.
                    List<Purchase> purchased = rst.get(Purchase.PurchaseState.PURCHASED);
                    if (purchased != null) {
                        for (Purchase purchase : purchased) {
                            processPurchase(purchase, () -> {
                                reloadPurchases();
                                return Unit.INSTANCE;
                            });
                        }
                    }

                    /**
                     * 처리 대기중인 아이템들 조사
                     */
                    List<Purchase> pendings = rst.get(Purchase.PurchaseState.PENDING);
                    if (pendings != null && !pendings.isEmpty()) {
                        String pendingMessage = PaymentActivity.this.getString(R.string.exist_pendings, pendings.size());
                        AppUtilsKt.showToastMessage(PaymentActivity.this, pendingMessage, 1);
                    }

                    /**
                     * 복원된 후 처리한다.
                     */
                    reloadPurchases();
                    // These calls start right away and do not wait for the asynchronous
                    // processPurchase calls above; those calls refresh the screen again when they
                    // finish.
                    refreshUserPoints();
                    // Receives the server's item list and matches it against the store; only items
                    // found in both reach the grid.
                    final class InAppQueryConsumer implements Function1<List<SkuItemDto>, Unit> {
                        @Override
                        public Unit invoke(List<SkuItemDto> items) {
                            querySkuDetails(items);
                            return Unit.INSTANCE;
                        }

                        public final void querySkuDetails(List<SkuItemDto> items) {
                            ArrayList<String> productIds = new ArrayList<>(items.size());
                            for (SkuItemDto skuItemDto : items) {
                                String sku = skuItemDto.getSkuName();
                                productIds.add(sku);
                            }

                            /**
                             *  실제 구글상점에 등록된 상품들의 정보를 갱신하고, 리스트에 표시해준다.
                             */
                            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                .setType(BillingClient.SkuType.INAPP)
                                .setSkusList(productIds)
                                .build();
                            // The store returns details only for the ids it knows, so the loops
                            // below drop any server item the store lacks.
                            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                                List<SkuItemDto> filtered = new ArrayList<>();
                                // Keeps server order, and keeps duplicate server items as separate
                                // entries; with a null or empty store list the grid ends up empty.
                                for (SkuItemDto item : items) {
                                    boolean found = false;
                                    if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            if (Objects.equals(skuDetails.getSku(), item.getSkuName())) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (found) {
                                        filtered.add(item);
                                    }
                                }

                                // Attaches the first SkuDetails with a matching sku;
                                // requireNonNull cannot fail here because every filtered item was
                                // matched against this same list.
                                for (SkuItemDto data : filtered) {
                                    SkuDetails skuDetails = null;
                                    if (skuDetailsList != null) {
                                        for (SkuDetails skuDetailsItem : skuDetailsList) {
                                            if (Objects.equals(skuDetailsItem.getSku(), data.getSkuName())) {
                                                skuDetails = skuDetailsItem;
                                                break;
                                            }
                                        }
                                    }
                                    data.setSkuDetails(Objects.requireNonNull(skuDetails));
                                }

                                // The adapter is installed through runOnUiThread so the
                                // RecyclerView is only changed on the main thread.
                                PaymentActivity.this.runOnUiThread(() ->
                                    ((RecyclerView)findViewById(R.id.recyclerView)).setAdapter(new SkuAdapter(filtered)));
                            });
                        }
                    }

                    // The server's point items are fetched through subscribeWithRetryDefaults, and
                    // the result goes to InAppQueryConsumer.
                    SchedulerExtensionsKt.subscribeWithRetryDefaults(ApiProvider.getApiService().getSkuItems(), PaymentActivity.this, new InAppQueryConsumer(), null, 4, null);
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnecting with this same listener repeats the whole setup, so purchases are
                // queried again and the grid is rebuilt after each reconnect.
                billingClient.startConnection(this);
            }
        });
        // bindToLifecycle ties this subscription to the activity, so a RefreshEvent refreshes the
        // point count and the pending indicator only while the screen exists.
        EventBus.getInstance().toObservable(RefreshEvent.class)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(event -> {
                refreshUserPoints();
                reloadPurchases();
            });
    }

    /**
     * Fills the subscription panel from two independent server calls, benefit text and product id,
     * whose results may arrive in either order; only bindUserPoint calls this, and only for
     * non-premium users.
     */
    private void refreshSubscriptions() {
        final class SubscribeBenefitConsumer implements Function1<SubscribeBenefitDto, Unit> {
            @Override
            public Unit invoke(SubscribeBenefitDto o) {
                bindSubscribeBenefit(o);
                return Unit.INSTANCE;
            }

            public final void bindSubscribeBenefit(SubscribeBenefitDto it) {
                ((TextView)findViewById(R.id.benefitDescriptionView)).setText(it.getBenefitDescription());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // ACTIVE formats expiredAt into renew_schedule, and CANCEL formats it into
                // active_start. In both states expiredAt must be non-null or requireNonNull
                // throws; any other state hides the line.
                switch (it.getState()) {
                    case ACTIVE:
                        ((TextView)findViewById(R.id.activeStartView)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.activeStartView)).setText(getString(R.string.renew_schedule, dateFormat.format(Objects.requireNonNull(it.getExpiredAt()))));
                        break;
                    case CANCEL:
                        ((TextView)findViewById(R.id.activeStartView)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.activeStartView)).setText(getString(R.string.active_start, dateFormat.format(Objects.requireNonNull(it.getExpiredAt()))));
                        break;
                    default:
                        ((TextView)findViewById(R.id.activeStartView)).setVisibility(View.GONE);
                        break;
                }
            }
        }

        SchedulerExtensionsKt.subscribeWithProgressDefaults(ApiProvider.getApiService().getSubscribeBenefit(), this, new SubscribeBenefitConsumer(), null, 4, null);

        final class SubscribeListConsumer implements Function1<SubscribeDto, Unit> {
            @Override
            public Unit invoke(SubscribeDto o) {
                queryProductDetails(o);
                return Unit.INSTANCE;
            }

            /**
             * 구독정보 얻기 및 표시
             */
            public final void queryProductDetails(SubscribeDto it) {
                SkuDetailsParams skuParams = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.SUBS)
                    .setSkusList(Collections.singletonList(it.getProductId()))
                    .build();
                billingClient.querySkuDetailsAsync(skuParams, (billingResult, skuDetailsList) -> {
                    // If the store has no details for the product id, the subscription panel is
                    // hidden.
                    if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                        ((LinearLayout)findViewById(R.id.productLayout)).setVisibility(View.GONE);
                    } else {
                        final SkuDetails subscribeSkuDetails = skuDetailsList.get(0);
                        // Only the first returned SkuDetails is used; the panel shows its store
                        // price, a slash, and the monthly label.
                        runOnUiThread(() -> {
                            ((LinearLayout)findViewById(R.id.productLayout)).setVisibility(View.VISIBLE);
                            ((TextView)findViewById(R.id.productDescriptionView)).setText(subscribeSkuDetails.getPrice() + "/" + getString(R.string.monthly));
                        });
                        ((Button)findViewById(R.id.subscribeBuyButton)).setOnClickListener((view) -> {
                            // Each refresh replaces the button's listener with the latest
                            // SkuDetails. The account and profile ids are the user's unique key
                            // joined to client_type with a hyphen, the same form the point-item
                            // flow uses.
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(subscribeSkuDetails)
                                .setObfuscatedAccountId(ChatUser.getUserUniqueKey() + "-" + PaymentActivity.this.getString(R.string.client_type))
                                .setObfuscatedProfileId(ChatUser.getUserUniqueKey() + "-" + PaymentActivity.this.getString(R.string.client_type))
                                .build();
                            billingClient.launchBillingFlow(PaymentActivity.this, billingFlowParams);
                        });
                    }
                });
            }
        }

        SchedulerExtensionsKt.subscribeWithProgressDefaults(ApiProvider.getApiService().subscribeProductId(), this, new SubscribeListConsumer(), null, 4, null);
    }

    /**
     * Called from setup, after each consume, and on each RefreshEvent; it reloads the current user
     * from the server.
     */
    private void refreshUserPoints() {
        final class UserPointConsumer implements Function1<RanchatUserDto, Unit> {
            @Override
            public Unit invoke(RanchatUserDto o) {
                bindUserPoint(o);
                return Unit.INSTANCE;
            }

            /**
             * Premium users have the subscription panel hidden, while non-premium users have it
             * reloaded on every call. The points use default-locale grouping, so 12345 shows as
             * "12,345" where commas group digits, and the same total is posted as a JoinRoomEvent.
             */
            public final void bindUserPoint(RanchatUserDto it) {
                if (!it.getPremium()) {
                    refreshSubscriptions();
                } else {
                    ((LinearLayout)findViewById(R.id.productLayout)).setVisibility(View.GONE);
                }
                ((TextView)findViewById(R.id.pointView)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.pointView)).setText(NumberFormat.getInstance().format(it.getPoint()));
                EventBus.getInstance().post(new JoinRoomEvent(it.getPoint()));
            }
        }

        SchedulerExtensionsKt.subscribeWithProgressDefaults(ApiProvider.getApiService().getMyInfo(), this, new UserPointConsumer(), null, 4, null);
    }

    /**
     * Ends the store connection, so the disconnect handler above no longer reconnects it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingClient.endConnection();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 구매가 완료된후의 처리
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A non-OK code or an empty list counts as an error. The debug message is shown only when
        // it is not blank, and a payment log is sent either way.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || (purchases == null || purchases.isEmpty())) {
            billingResult.getResponseCode();
            String message = billingResult.getDebugMessage();
            if (!StringsKt.isBlank(message)) {
                message = billingResult.getDebugMessage();
                AppUtilsKt.showToastMessageDefaults(this, message, 0, 2, null);
            }

            /**
             * logging
             */
            ApiService apiService = ApiProvider.getApiService();
            // The log holds the type, the error code, the debug message, and the purchases'
            // original JSON joined by newlines with no length limit; a null list logs an empty
            // string.
            Pair[] logFields = new Pair[]{TuplesKt.to("type", "payment"), TuplesKt.to("error", String.valueOf(billingResult.getResponseCode())), TuplesKt.to("message", billingResult.getDebugMessage()), TuplesKt.to("payment", purchases == null ? "" : CollectionsKt.joinToString(purchases, "\n", "", "", -1, "...", OriginalJsonMapper.INSTANCE))};
            RxExtensionsKt.subscribeQuietlyDefaults(apiService.sendPaymentLog(MapsKt.mapOf(logFields)), this, null, null, 6, null);
        }

        // Purchases whose isAcknowledged() flag is false are sent for verification.
        if (purchases != null) {
            // This also runs after the error branch above, so an unacknowledged purchase that
            // arrives with a non-OK code is still verified; no done callback is passed because
            // processPurchase's handlers already refresh the screen.
            List<Purchase> pendings = new ArrayList<>();
            for (Purchase purchase : purchases) {
                if (!purchase.isAcknowledged()) {
                    pendings.add(purchase);
                }
            }
            for (Purchase purchase : pendings) {
                processPurchase(purchase, null);
            }
        }
    }

    /**
     * Sends one purchase to the server and then consumes it; onDoneCallback may be null and runs
     * after the consume or after a verification failure.
     */
    private void processPurchase(Purchase purchase, Function0<Unit> onDoneCallback) {
        // State 2 is the billing library's PENDING value. Such a purchase is reported with a toast
        // and not sent to the server, so a later query picks it up again.
        if (purchase.getPurchaseState() == 2) {
            AppUtilsKt.showToastResourceDefaults(this, R.string.google_err_1, 0, 2, null);
            return;
        }

        // Copies the store purchase into the server request; getSkus().get(0) requires at least
        // one sku, and the full sku list is sent as well.
        PurchaseRequest request = new PurchaseRequest(purchase.getOrderId(), purchase.getPackageName(),
            purchase.getSkus().get(0), purchase.getPurchaseTime(), purchase.getPurchaseToken(),
            purchase.getPurchaseState(), purchase.getDeveloperPayload(), purchase.isAutoRenewing(),
            purchase.isAcknowledged(), purchase.getOriginalJson(), purchase.getSignature(),
            purchase.getSkus());
        final class PurchaseFlowAction implements Function0<Unit> {
            @Override
            public Unit invoke() {
                startBillingFlow();
                return Unit.INSTANCE;
            }

            /**
             * Consumes the verified token so the item can be bought again. Once the consume
             * callback fires, whatever its result, the points are reloaded, the done callback
             * runs, do.not.ask.gender is written as false, and the pending indicator is refreshed.
             */
            public final void startBillingFlow() {
                AppUtilsKt.showToastResourceDefaults(PaymentActivity.this, R.string.retry_please, 0, 2, null);
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(request.getPurchaseToken()).build();
                billingClient.consumeAsync(consumeParams, (billingResult, consumePurchaseToken) -> {
                    refreshUserPoints();
                    if (onDoneCallback != null) {
                        onDoneCallback.invoke();
                    }
                    boolean dontAskGender = false;
                    Prefs.putBoolean("do.not.ask.gender", dontAskGender);
                    reloadPurchases();
                });
            }
        }

        // Nothing is consumed on this path, so the purchase stays in the store's list and is
        // retried by the next setup query.
        final class PurchaseFailureAction implements Function0<Unit> {
            @Override
            public Unit invoke() {
                showFailureAndPurchasesReload();
                return Unit.INSTANCE;
            }

            public final void showFailureAndPurchasesReload() {
                Toast.makeText(PaymentActivity.this, R.string.consume_fail, Toast.LENGTH_SHORT).show();
                reloadPurchases();
                if (onDoneCallback != null) {
                    onDoneCallback.invoke();
                }
            }
        }

        // PurchaseFlowAction and PurchaseFailureAction are the two handlers of the verification
        // call, so consumption only follows a successful server response.
        RxExtensionsKt.subscribeWithRetry(ApiProvider.getApiService().verifyPurchase(request), this, new PurchaseFlowAction(), new PurchaseFailureAction());
    }

    /**
     * Shows pendingTextView when any INAPP purchase is in state 2, the PENDING value, and hides it
     * otherwise; for example, states [1, 2] show it and [1] hides it.
     */
    private void reloadPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            boolean hasPending = false;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == 2) {
                    hasPending = true;
                    break;
                }
            }

            boolean hasPendingPurchases = hasPending;
            // hasPending is reassigned in the loop, so a final copy is captured for the lambda,
            // which updates the view on the main thread.
            runOnUiThread(() ->
                ((TextView)findViewById(R.id.pendingTextView)).setVisibility(hasPendingPurchases ? View.VISIBLE : View.GONE));
        });
    }

    /**
     * Holds only store-matched items, and each one has its SkuDetails set before this adapter is
     * created.
     */
    public final class SkuAdapter extends RecyclerView.Adapter<SkuAdapter.SkuViewHolder> {
        private final List<SkuItemDto> skuItems;

        public SkuAdapter(List<SkuItemDto> dataList) {
            skuItems = dataList;
        }

        @Override
        public int getItemCount() {
            return skuItems.size();
        }

        @Override
        public void onBindViewHolder(SkuViewHolder holder, int position) {
            SkuItemDto data = skuItems.get(position);
            // skuTitleView shows the store price and priceView shows the server's formatted
            // amount; time-type items show timeView and hide the thumbnail, and other items do the
            // reverse.
            View itemView = holder.itemView;
            ((TextView)itemView.findViewById(R.id.skuTitleView)).setText(data.getSkuDetails().getPrice());
            ((TextView)itemView.findViewById(R.id.priceView)).setText(data.getFormatAmount());
            ((TextView)itemView.findViewById(R.id.timeView)).setVisibility(data.isTimeType() ? View.VISIBLE : View.GONE);
            ((ImageView)itemView.findViewById(R.id.thumbView)).setVisibility(data.isTimeType() ? View.GONE : View.VISIBLE);
            // The listener is set on every bind, so a recycled row launches the flow for its
            // current item.
            itemView.setOnClickListener((View view) -> {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(data.getSkuDetails())
                    .setObfuscatedAccountId(ChatUser.getUserUniqueKey() + "-" + PaymentActivity.this.getString(R.string.client_type))
                    .setObfuscatedProfileId(ChatUser.getUserUniqueKey() + "-" + PaymentActivity.this.getString(R.string.client_type))
                    .build();
                billingClient.launchBillingFlow(PaymentActivity.this, flowParams);
            });
        }

        @Override
        public SkuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SkuViewHolder(parent);
        }

        public final class SkuViewHolder extends RecyclerView.ViewHolder {
            public SkuViewHolder(ViewGroup parent) {
                // attachToRoot is false because RecyclerView attaches the row itself.
                super(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_sku, parent, false));
            }
        }
    }
}
