package kr.pelvara.common.friend;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
import java.util.function.Supplier;

import app.util.ApiProvider;
import backend.BackendServer;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.http.ConnectForm;
import kr.pelvara.common.payment.PaymentActivity;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import mail.SendMailDialog;

/** Helpers for the people and mail screens' tests. */
public abstract class PeopleTestBase extends AppTestBase {
    /** Set by pair(): my backend id, and the partner's id and nickname as my CONNECT push tells them. */
    protected long myId, partnerId;
    protected String partnerNickname;

    /** Pairs me with a new partner of the gender in the stranger chat (each enters the other's matching history). */
    protected Partner pair(String gender) throws IOException {
        Partner partner = new Partner("p-" + UUID.randomUUID());
        String form = "{\"gender\":\"" + gender + "\",\"preferGender\":\"UNKNOWN\"}";
        do partner.call("POST", "chat/connect", form); while (!backend.takePushes().isEmpty());
        ApiProvider.getApiService().connect(new ConnectForm("UNKNOWN", "UNKNOWN")).blockingAwait();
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

    /** Lays the list out and answers the row whose text view shows the text (null if none). */
    protected static View row(RecyclerView list, int textId, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (text.equals(view.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** The first view of the type in the tree. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Chooses the item with the title in the open MenuDialog. */
    protected static void choose(int titleId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView items = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        row(items, R.id.title, dialog.getContext().getString(titleId)).performClick();
        idle(300);
    }

    /** The message of the latest dialog (an error alert or a confirmation). */
    protected static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Buys the product in the store screen: the billing stand-in completes the purchase and the backend verifies it. */
    protected static void buy(String sku) {
        RanchatUserDto before = ApiProvider.getApiService().getMyInfo().blockingFirst();
        BillingClient.resetForTest();
        BillingClient.setTestCatalogue(Collections.singletonList(new SkuDetails(sku, BillingClient.SkuType.INAPP, "$1")));
        BillingClient.setTestPurchase(new Purchase("order-" + sku, "kr.pelvara.common", sku, UUID.randomUUID().toString(),
                Purchase.PurchaseState.PURCHASED, "signature"));
        ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class).setup();
        RecyclerView grid = payment.get().findViewById(R.id.recyclerView);
        until(() -> grid.getAdapter() != null);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performClick();
        until(() -> !before.equals(ApiProvider.getApiService().getMyInfo().blockingFirst()));
        payment.pause().stop().destroy();
    }

    /** Waits for the dialog or toast text (failing with the text shown instead). */
    protected static void awaitDialog(String expected) {
        await(expected, PeopleTestBase::dialogMessage);
    }

    protected static void awaitToast(String expected) {
        await(expected, ShadowToast::getTextOfLatestToast);
    }

    protected static void await(String expected, Supplier<String> shown) {
        try {
            until(() -> expected.equals(shown.get()));
        } catch (AssertionError timedOut) {
            assertEquals(expected, shown.get());
        }
    }

    /** Writes and sends a mail in the send-mail dialog that the activity shows. */
    protected static void sendMail(FragmentActivity activity, String text) {
        until(() -> activity.getSupportFragmentManager().findFragmentByTag("SendMailDialog") != null);
        SendMailDialog dialog = (SendMailDialog) activity.getSupportFragmentManager().findFragmentByTag("SendMailDialog");
        ((EditText) dialog.requireView().findViewById(R.id.editTextMail)).setText(text);
        dialog.requireView().findViewById(R.id.buttonSend).performClick();
        until(() -> dialog.getDialog() == null);
    }
}
