/*
 * Tests the in-app store screen against a billing client whose catalogue, next purchase and open
 * connections the tests set and read, and against the shared backend that checks purchase tokens.
 * The static helpers open the screen, lay out its product grid so that cells exist, count owned
 * purchases and cancel the retry dialog; open, storeCatalogue and subscribe are public, so other
 * test classes can call them too. purchase registers each token with the backend before the store
 * hands it out, and the point view is where credit is checked.
 */
package kr.pelvara.common.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.ChatUser;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.R;

public class PaymentActivityTest extends AppTestBase {

    /**
     * Resets the billing client's test state before each test, so one test's catalogue or purchase
     * does not carry into the next.
     */
    @Before
    public void emptyStore() {
        BillingClient.resetForTest();
    }

    /** The store knows these (not point_500), listed in another order than the server's. */
    public static void storeCatalogue() {
        // premium_monthly is a subscription SKU; the other three are one-time products.
        BillingClient.setTestCatalogue(Arrays.asList(
                new SkuDetails("premium_day", BillingClient.SkuType.INAPP, "$1.99"),
                new SkuDetails("point_1200", BillingClient.SkuType.INAPP, "$9.99"),
                new SkuDetails("point_100", BillingClient.SkuType.INAPP, "$0.99"),
                new SkuDetails("premium_monthly", BillingClient.SkuType.SUBS, "$4.99")));
    }

    /** A purchase the store issued: its token is registered with the backend. */
    static Purchase purchase(String sku, String token, int state) {
        backend.issuePurchase(token);
        // The order id is built from the token; the package name and signature are fixed.
        return new Purchase("order-" + token, "kr.pelvara.common", sku, token, state, "sig");
    }

    public static PaymentActivity open() {
        PaymentActivity a = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        // Waits until the grid has an adapter and the balance is showing, then idles 300 ms more.
        until(() -> grid(a).getAdapter() != null && a.findViewById(R.id.pointView).getVisibility() == View.VISIBLE);
        idle(300);
        return a;
    }

    /** Buys the monthly subscription through the store screen, as a user would. */
    public static void subscribe() {
        storeCatalogue();
        PaymentActivity a = open();
        until(() -> a.findViewById(R.id.productLayout).getVisibility() == View.VISIBLE);
        // Set before the buy button is pressed, so the store returns this purchase; the token
        // includes the user key.
        BillingClient.setTestPurchase(purchase("premium_monthly", "tok-sub-" + ChatUser.getUserUniqueKey(), 1));
        a.findViewById(R.id.subscribeBuyButton).performClick();
        // The offer hides once the subscription is active, which tells the wait that the purchase
        // went through.
        until(() -> a.findViewById(R.id.productLayout).getVisibility() == View.GONE);
    }

    static RecyclerView grid(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // A fixed 1080 by 4000 measure and layout makes the RecyclerView bind its view holders;
        // without it findViewHolderForAdapterPosition finds none.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    static View cell(Activity a, int position) {
        // Throws NullPointerException if that position has not been laid out.
        return grid(a).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static int owned(Activity a) {
        List<Purchase> owned = new ArrayList<>();
        // The callback collects the INAPP purchases still owned; consumed ones are no longer
        // listed, so this counts unconsumed purchases.
        BillingClient.newBuilder(a).build().queryPurchasesAsync(BillingClient.SkuType.INAPP, (r, list) -> owned.addAll(list));
        // Gives the asynchronous callback 50 ms to run before counting.
        idle(50);
        return owned.size();
    }

    static void cancelRetryDialog() {
        // Waits until the latest dialog is a showing AlertDialog, then presses its negative
        // button.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void gridShowsServerSkusTheStoreKnowsInServerOrder() {
        PaymentActivity unpaid = open();
        // Without a store catalogue no product cell is shown, the offer stays hidden and the
        // balance reads 0.
        assertEquals(0, grid(unpaid).getAdapter().getItemCount());
        assertEquals(View.GONE, unpaid.findViewById(R.id.productLayout).getVisibility());
        assertEquals("0", text(unpaid, R.id.pointView));

        storeCatalogue();
        PaymentActivity a = open();
        // The store lacks point_500 and premium_monthly is a subscription, so three SKUs make
        // cells, in the server's order rather than the store's.
        assertEquals(3, grid(a).getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) grid(a).getLayoutManager()).getSpanCount());
        // In each pair the title view holds the store price and the price view the amount; only
        // the day pass at index 2 shows a time instead of a thumbnail.
        String[][] cells = {{"$0.99", "100"}, {"$9.99", "1200"}, {"$1.99", "1 day"}};
        for (int i = 0; i < 3; i++) {
            View cell = cell(a, i);
            assertEquals(cells[i][0], text(cell, R.id.skuTitleView));
            assertEquals(cells[i][1], text(cell, R.id.priceView));
            assertEquals(i == 2 ? View.VISIBLE : View.GONE, cell.findViewById(R.id.timeView).getVisibility());
            assertEquals(i == 2 ? View.GONE : View.VISIBLE, cell.findViewById(R.id.thumbView).getVisibility());
        }
    }

    @Test
    public void buyingPointsIsVerifiedConsumedAndCreditedOncePerToken() {
        storeCatalogue();
        PaymentActivity a = open();
        BillingClient.setTestPurchase(purchase("point_100", "tok-buy", Purchase.PurchaseState.PURCHASED));
        cell(a, 0).performClick();
        // The token is verified and the product consumed, and then 100 points are credited.
        until(() -> "100".equals(text(a, R.id.pointView)));
        assertTrue(ShadowToast.showedToast(a.getString(R.string.retry_please)));

        assertEquals(0, owned(a)); // consumed

        // The same purchase token again is refused by the backend; its failure toast shows.
        BillingClient.setTestPurchase(purchase("point_100", "tok-buy", Purchase.PurchaseState.PURCHASED));
        cell(a, 0).performClick();
        // Verifying the same token again fails, so a retry dialog appears; cancelling it gives up.
        cancelRetryDialog();
        idle(200);
        assertEquals(a.getString(R.string.consume_fail), ShadowToast.getTextOfLatestToast());
        // The refused token credits nothing and is not consumed, so the balance stays 100 and the
        // purchase stays owned.
        assertEquals("100", text(a, R.id.pointView));
        assertEquals(1, owned(a)); // not consumed
    }

    @Test
    public void restoreVerifiesOwnedCountsPendingAndLogsFailures() {
        storeCatalogue();
        PaymentActivity a = open();
        // Backend requests are counted before the buy, so the first new one can be read as the log
        // entry.
        int logs = backend.received.size();
        cell(a, 0).performClick(); // no purchase: the flow ends cancelled and is logged
        until(() -> backend.received.size() > logs);
        String log = backend.received.get(logs);
        // The cancelled flow is logged with error code 1 in its JSON.
        assertTrue(log, log.startsWith("payment log") && log.contains("\"error\":\"1\""));

        BillingClient.setTestPurchase(purchase("point_1200", "tok-pending", Purchase.PurchaseState.PENDING));
        cell(a, 1).performClick();
        // A pending purchase ends in the google_err_1 toast.
        until(() -> ShadowToast.showedToast(a.getString(R.string.google_err_1)));

        // The next backend call fails, so this owned purchase cannot be verified; once the retry
        // is cancelled no points are credited and the purchase is left for the restore below.
        backend.failNext(500, "down");
        BillingClient.setTestPurchase(purchase("point_100", "tok-owned", Purchase.PurchaseState.PURCHASED));
        cell(a, 0).performClick();
        cancelRetryDialog();
        until(() -> ShadowToast.showedToast(a.getString(R.string.consume_fail)));
        assertEquals("0", text(a, R.id.pointView));

        // A fresh screen restores what the store still owns: tok-owned now verifies for 100
        // points, and the one pending purchase is counted in a toast and in the pending text.
        PaymentActivity b = open();
        until(() -> "100".equals(text(b, R.id.pointView)));
        assertTrue(ShadowToast.showedToast(b.getString(R.string.exist_pendings, 1)));
        until(() -> b.findViewById(R.id.pendingTextView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void subscriptionOfferOnlyForNonPremiumWithStateDates() {
        storeCatalogue();
        PaymentActivity a = open();
        until(() -> a.findViewById(R.id.productLayout).getVisibility() == View.VISIBLE);
        // A non-premium user sees the offer, with no active start date.
        assertTrue(text(a, R.id.benefitDescriptionView).startsWith("No ads"));
        assertEquals(View.GONE, a.findViewById(R.id.activeStartView).getVisibility());
        // The description joins the store's subscription price with the monthly label.
        assertEquals("$4.99/" + a.getString(R.string.monthly), text(a, R.id.productDescriptionView));

        subscribe(); // premium users see their points only
        String key = ChatUser.getUserUniqueKey();
        backend.subscriptionNotice(key, "EXPIRE"); // renewal failed: offered again, still renewing
        PaymentActivity b = open();
        until(() -> b.findViewById(R.id.productLayout).getVisibility() == View.VISIBLE
                && b.findViewById(R.id.activeStartView).getVisibility() == View.VISIBLE);
        // Formatting renew_schedule with an empty argument gives its fixed prefix, which the shown
        // date text must start with.
        assertTrue(text(b, R.id.activeStartView).startsWith(b.getString(R.string.renew_schedule, "")));

        backend.subscriptionNotice(key, "CANCEL");
        PaymentActivity c = open();
        until(() -> c.findViewById(R.id.activeStartView).getVisibility() == View.VISIBLE);
        // After CANCEL the date shown is the active start rather than the renewal.
        assertTrue(text(c, R.id.activeStartView).startsWith(c.getString(R.string.active_start, "")));
    }

    @Test
    public void closingTheStoreEndsItsBillingConnection() {
        // Connections already open before this screen; the store must add exactly one and fall
        // back to this count once destroyed.
        int before = BillingClient.connectionsForTest();
        ActivityController<PaymentActivity> store = Robolectric.buildActivity(PaymentActivity.class).setup();
        idle(300);
        assertEquals(before + 1, BillingClient.connectionsForTest());
        store.pause().stop().destroy();
        assertEquals(before, BillingClient.connectionsForTest());
    }
}
