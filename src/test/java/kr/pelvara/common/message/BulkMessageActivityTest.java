package kr.pelvara.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;

import app.util.ApiProvider;
import kr.pelvara.common.R;
import kr.pelvara.common.friend.PeopleTestBase;
import kr.pelvara.common.payment.PaymentActivity;

public class BulkMessageActivityTest extends PeopleTestBase {

    private BulkMessageActivity activity;

    private void open() {
        activity = Robolectric.buildActivity(BulkMessageActivity.class).setup().get();
        idle(500);
    }

    private String send() {
        activity.findViewById(R.id.button_send).performClick();
        idle(500);
        return ShadowToast.getTextOfLatestToast();
    }

    private void chooseAll() {
        activity.findViewById(R.id.radio_male).performClick();
        activity.findViewById(R.id.radio_target_other).performClick();
        activity.findViewById(R.id.radio_count_10).performClick();
    }

    private String needText() {
        return ((TextView) activity.findViewById(R.id.text_need_point)).getText().toString();
    }

    /** Buys the 100 points pack in the store screen (the billing stand-in completes the purchase, the backend verifies it). */
    private void buy100Points() {
        BillingClient.resetForTest();
        BillingClient.setTestCatalogue(Collections.singletonList(new SkuDetails("point_100", BillingClient.SkuType.INAPP, "$1")));
        BillingClient.setTestPurchase(new Purchase("order-1", "kr.pelvara.common", "point_100", UUID.randomUUID().toString(),
                Purchase.PurchaseState.PURCHASED, "signature"));
        ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class).setup();
        idle(800);
        RecyclerView grid = payment.get().findViewById(R.id.recyclerView);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performClick();
        idle(800);
        payment.pause().stop().destroy();
        assertEquals(100, ApiProvider.getApiService().getMyInfo().blockingFirst().getPoint());
    }

    @Test
    public void everyOptionAndEnoughPointsAreNeeded() {
        open();
        assertEquals(activity.getString(R.string.select_all_options), send());

        chooseAll();
        assertEquals(activity.getString(R.string.need_bulk_message_point, 100, 0), needText());
        ((EditText) activity.findViewById(R.id.edit_message)).setText("hello all");
        assertEquals(activity.getString(R.string.not_enough_point), send());
    }

    @Test
    public void sentMailListsRecipientsAndReloadsPoints() throws Exception {
        Partner partner = pair("MALE");
        buy100Points();
        open();
        chooseAll();
        assertEquals(activity.getString(R.string.need_bulk_message_point, 100, 100), needText());
        ((EditText) activity.findViewById(R.id.edit_message)).setText("  ");
        assertEquals(activity.getString(R.string.empty_message), send());

        ((EditText) activity.findViewById(R.id.edit_message)).setText("hello men");
        String[] lines = send().split("\n");
        assertEquals(activity.getString(R.string.success_bulk_message, lines.length - 1, "").trim(), lines[0]);
        assertEquals(partnerNickname, lines[1]);
        assertTrue(partner.call("GET", "mail", null).contains("hello men"));
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_message)).getText().toString());
        assertEquals(activity.getString(R.string.need_bulk_message_point, 100, 0), needText());
    }
}
