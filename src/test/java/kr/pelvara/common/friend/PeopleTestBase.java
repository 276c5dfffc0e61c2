/*
 * Shared steps for the people and mail tests. pair() creates a partner and records both user ids
 * and the partner's nickname from the CONNECT pushes, and buy() runs a purchase through the store
 * screen. The other helpers open screens, read texts, find list rows, and drive or wait for
 * dialogs and toasts. Most helpers wait with idle() or until() after acting, so callers can assert
 * right away.
 */
package kr.pelvara.common.friend;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import app.util.ApiProvider;
import backend.BackendServer;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.http.ConnectForm;
import kr.pelvara.common.payment.PaymentActivity;
import mail.SendMailDialog;

/** Helpers for the people and mail tests. */
public abstract class PeopleTestBase extends AppTestBase {
    /** Set by pair(), from the CONNECT pushes. */
    protected long myId, partnerId;
    protected String partnerNickname;

    /** Pairs me with a new partner in the stranger chat (each enters the other's matching history). */
    protected Partner pair(String gender) throws IOException {
        // A connect that yields pushes was matched with someone already waiting, so the partner
        // connects again until no push follows, which leaves him waiting for my connect.
        Partner partner = new Partner("p-" + UUID.randomUUID());
        do partner.call("POST", "chat/connect", "{\"gender\":\"" + gender + "\",\"preferGender\":\"UNKNOWN\"}");
        while (!backend.takePushes().isEmpty());
        ApiProvider.getApiService().connect(new ConnectForm("UNKNOWN", "UNKNOWN")).blockingAwait();
        // Each side's CONNECT push carries the other side's userId: the push to MY_TOKEN gives
        // partnerId and the nickname, and the push to the partner gives myId.
        for (BackendServer.Push push : backend.takePushes()) {
            if (push.token.equals(MY_TOKEN)) {
                partnerId = Long.parseLong(push.data.get("userId"));
                partnerNickname = push.data.get("nickname");
            } else if (push.token.equals(partner.token)) {
                myId = Long.parseLong(push.data.get("userId"));
            }
        }
        return partner;
    }

    protected static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle(500);
        return activity;
    }

    /**
     * Accepts either an Activity or a View as parent; the view found must be a TextView.
     */
    protected static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Lays the list out; the row whose text view shows the text, or null. */
    protected static View row(RecyclerView list, int textId, String text) {
        // Measuring and laying out at a fixed 1080 x 4000 makes the RecyclerView create its
        // children, and only those laid-out children are compared.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.contentEquals(((TextView) list.getChildAt(i).findViewById(textId)).getText())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Treats the first child of the latest dialog's custom frame as the menu list.
     */
    protected static RecyclerView menuItems() {
        return (RecyclerView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
    }

    /**
     * Clicks the menu row whose title matches the string resolved through the dialog's context,
     * then waits briefly.
     */
    protected static void choose(int titleId) {
        row(menuItems(), R.id.title, ShadowDialog.getLatestDialog().getContext().getString(titleId)).performClick();
        idle(300);
    }

    /**
     * Null when the latest dialog has no standard message view.
     */
    protected static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses the button of the latest (AppCompat) alert dialog. */
    protected static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(500);
    }

    protected static void awaitDialog(String expected) {
        until(() -> expected.equals(dialogMessage()));
    }

    protected static void awaitToast(String expected) {
        until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Buys the product in the store screen; the billing stand-in completes it, the backend verifies it. */
    protected static void buy(String sku) {
        // Clears earlier toasts and billing state, then offers a single product priced $1,
        // registers a fresh purchase token with the backend, and sets a purchase carrying that
        // token, so a click on the $1 tile buys exactly this product.
        ShadowToast.reset();
        BillingClient.resetForTest();
        BillingClient.setTestCatalogue(Collections.singletonList(new SkuDetails(sku, BillingClient.SkuType.INAPP, "$1")));
        String token = UUID.randomUUID().toString();
        backend.issuePurchase(token);
        BillingClient.setTestPurchase(new Purchase("o-" + sku, "kr.pelvara.common", sku, token, 1, "s"));
        ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class).setup();
        RecyclerView grid = payment.get().findViewById(R.id.recyclerView);
        until(() -> grid.getAdapter() != null);
        row(grid, R.id.skuTitleView, "$1").performClick();
        until(() -> ShadowToast.showedToast(payment.get().getString(R.string.retry_please))); // verified
        // The store screen is torn down once each purchase completes.
        payment.pause().stop().destroy();
    }

    /**
     * Waits for the SendMailDialog fragment, types into it, sends, and then waits until its dialog
     * is gone.
     */
    protected static void sendMail(FragmentActivity activity, String text) {
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("SendMailDialog") != null);
        SendMailDialog dialog = (SendMailDialog) activity.getSupportFragmentManager().findFragmentByTag("SendMailDialog");
        ((EditText) dialog.requireView().findViewById(R.id.editTextMail)).setText(text);
        dialog.requireView().findViewById(R.id.buttonSend).performClick();
        until(() -> dialog.getDialog() == null);
    }
}
