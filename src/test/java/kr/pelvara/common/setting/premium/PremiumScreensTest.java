/*
 * Robolectric tests for the premium subscription screen and the auto greeting screen. Before each
 * test the billing test hooks reset the store to an empty state; PaymentActivityTest helpers then
 * stock a catalogue or subscribe, and a backend notice cancels the subscription, so one test can
 * open the premium screen in each state. The auto greeting test adds and deletes messages through
 * dialogs, checking the list, the GreetingRepository contents and the enabled flag in Prefs, then
 * opens a fresh screen to see what was kept.
 */
package kr.pelvara.common.setting.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.common.ChatUser;
import app.data.GreetingRepository;
import app.model.GreetingMessage;
import app.util.Prefs;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.R;
import kr.pelvara.common.payment.PaymentActivity;
import kr.pelvara.common.payment.PaymentActivityTest;

public class PremiumScreensTest extends AppTestBase {

    @Before
    public void emptyStore() {
        // Clears the billing store so each test starts with no products and no subscription; the
        // unpaid case below depends on that.
        BillingClient.resetForTest();
    }

    private static PremiumSubscriptionActivity openPremium() {
        PremiumSubscriptionActivity p = Robolectric.buildActivity(PremiumSubscriptionActivity.class).setup().get();
        // Waits until the benefits text is filled, then idles so later asynchronous updates land
        // before assertions.
        until(() -> text(p.findViewById(R.id.siaps_2_content)).length() > 0);
        idle(300);
        return p;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void closingThePremiumScreenEndsItsBillingConnection() {
        // Opening the screen must add one billing connection, and a full pause, stop and destroy
        // must bring the count back to this baseline.
        int before = BillingClient.connectionsForTest();
        ActivityController<PremiumSubscriptionActivity> premium = Robolectric.buildActivity(PremiumSubscriptionActivity.class).setup();
        assertEquals(before + 1, BillingClient.connectionsForTest());
        premium.pause().stop().destroy();
        assertEquals(before, BillingClient.connectionsForTest());
    }

    @Test
    public void premiumScreenShowsPriceStateAndLinks() {
        PremiumSubscriptionActivity unpaid = openPremium(); // empty store: no price, the button does nothing
        assertEquals(View.GONE, unpaid.findViewById(R.id.siaps_3_price).getVisibility());
        unpaid.findViewById(R.id.siaps_payment_button).performClick();
        // A null intent means the payment button started nothing while no price was known.
        assertNull(shadowOf(unpaid).getNextStartedActivity());

        PaymentActivityTest.storeCatalogue();
        PremiumSubscriptionActivity p = openPremium();
        // With the catalogue stocked the price shows as amount per month, and the date line stays
        // hidden without a subscription.
        assertEquals("$4.99/" + p.getString(R.string.jung_premium_subscription_month), text(p.findViewById(R.id.siaps_3_price)));
        assertTrue(text(p.findViewById(R.id.siaps_2_content)).startsWith("No ads"));
        assertEquals(View.GONE, p.findViewById(R.id.siaps_3_date).getVisibility());
        p.findViewById(R.id.siaps_payment_button).performClick();
        assertEquals(PaymentActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        p.findViewById(R.id.siaps_3_play_store_scripts_button).performClick();
        Intent store = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/account/subscriptions", store.getDataString());

        // Each state opens a new screen, since the subscription state is read when the screen
        // loads.
        PaymentActivityTest.subscribe();
        PremiumSubscriptionActivity active = openPremium();
        assertTrue(text(active.findViewById(R.id.siaps_3_date))
                .startsWith(active.getString(R.string.jung_premium_subscription_benefit_auto, "")));
        // A cancel notice from the backend switches the text to the until-date form.
        backend.subscriptionNotice(ChatUser.getUserUniqueKey(), "CANCEL");
        PremiumSubscriptionActivity cancelled = openPremium();
        assertTrue(text(cancelled.findViewById(R.id.siaps_3_date))
                .startsWith(cancelled.getString(R.string.jung_premium_subscription_benefit_to, "")));
    }

    private static RecyclerView list(AutoGreetingMessageActivity a) {
        RecyclerView rv = a.findViewById(R.id.siamt_auto_greeting_recycler_view);
        // Re-measures and lays out at 1080 by 2000 on every call so view holders reflect the
        // adapter after each change.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000);
        return rv;
    }

    private static AlertDialog latestDialog() {
        // Idles first so a dialog shown by the preceding click exists before it is fetched.
        idle(100);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the add dialog from the floating button, types the message and confirms.
     */
    private static void add(AutoGreetingMessageActivity a, String message) {
        a.findViewById(R.id.siamt_auto_greeting_floating_action_button).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.greetingInput)).setText(message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    private static List<String> stored() {
        List<String> messages = new ArrayList<>();
        // Reads greetings straight from the repository, independent of what the list shows.
        for (GreetingMessage m : GreetingRepository.instance.getGreetings()) messages.add(m.getMessage());
        return messages;
    }

    /**
     * Tapping a row's text opens a confirmation dialog; the given button either keeps or deletes
     * that row.
     */
    private static void tapRow(AutoGreetingMessageActivity a, int position, int button) {
        list(a).findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.siamt_auto_greeting_message_text).performClick();
        latestDialog().getButton(button).performClick();
        idle(100);
    }

    @Test
    public void autoGreetingsListAddDeleteAndSwitch() {
        AutoGreetingMessageActivity a = Robolectric.buildActivity(AutoGreetingMessageActivity.class).setup().get();
        Switch enabled = a.findViewById(R.id.siamt_auto_greeting_enabled);
        assertEquals(0, list(a).getAdapter().getItemCount());
        // With no greetings the switch starts off.
        assertFalse(enabled.isChecked());

        add(a, "Hello!");
        add(a, "Nice to meet you");
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertEquals("Hello!", text(list(a).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.siamt_auto_greeting_message_text)));
        // Adding greetings turns the switch on and stores the flag in Prefs.
        assertTrue(enabled.isChecked());
        assertTrue(Prefs.getBoolean("auto.greeting.message", false));

        tapRow(a, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list(a).getAdapter().getItemCount());
        // Confirming deletes the first row, so only the second message remains stored.
        tapRow(a, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Nice to meet you"), stored());
        assertEquals(1, list(a).getAdapter().getItemCount());

        enabled.performClick();
        assertFalse(Prefs.getBoolean("auto.greeting.message", true));
        // A new screen rebuilt from stored state shows the remaining greeting and keeps the switch
        // off.
        AutoGreetingMessageActivity again = Robolectric.buildActivity(AutoGreetingMessageActivity.class).setup().get();
        assertEquals(1, list(again).getAdapter().getItemCount());
        assertFalse(((Switch) again.findViewById(R.id.siamt_auto_greeting_enabled)).isChecked());
    }
}
