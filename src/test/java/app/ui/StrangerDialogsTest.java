/*
 * Drives the gender dialog opened by Start and the chat's report sheet on a screen from
 * ChatScreenTestBase. Saved gender choices and the do-not-ask check decide whether Start asks at
 * all, premium free time replaces the points area and counts down once a second, and a report
 * needs a reason and a detail before it reaches the backend.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.NumberFormat;

import app.common.ChatUser;
import app.util.Prefs;
import kr.pelvara.common.ChatScreenTestBase;
import kr.pelvara.common.R;
import kr.pelvara.common.payment.PaymentActivityTest;
import kr.pelvara.common.widget.AttachView;

/** The gender dialog that Start opens, and the report sheet of the chat. */
public class StrangerDialogsTest extends ChatScreenTestBase {

    @Test
    public void savedGendersShowAndDoNotAskConnectsAtOnce() {
        // Keys are used as they stand; the dialog is expected to read these saved choices.
        Prefs.putString("last.gender2", "FEMALE");
        Prefs.putString("last.perfer.gender", "MALE");
        View d = genderDialog();
        // With genders saved, the own-gender group is hidden and both saved choices come up
        // checked.
        assertEquals(View.GONE, d.findViewById(R.id.user_gender_radio_group).getVisibility());
        assertTrue(((Checkable) d.findViewById(R.id.user_gender_female_radio)).isChecked());
        assertTrue(((Checkable) d.findViewById(R.id.partner_gender_male_radio)).isChecked());
        click(d, R.id.charge_button);
        assertEquals("kr.pelvara.common.payment.PaymentActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(d, R.id.do_not_ask_check_box);
        // Clicking the check box here is expected to toast the canceling-do-not-ask text.
        assertEquals(a.getString(R.string.canceling_do_not_ask), ShadowToast.getTextOfLatestToast());

        ((GenderSelectFragment) a.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog")).dismiss();
        // With the dialog gone, Start is expected to go straight to waiting without opening it
        // again.
        a.findViewById(R.id.connectButton).performClick();
        until(() -> shown(R.id.waitingLayout));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog"));
    }

    @Test
    public void premiumTimeCountsDownAndFreesThePartnerChoice() {
        PaymentActivityTest.subscribe();
        BillingClient.resetForTest();
        View d = genderDialog();
        TextView remain = d.findViewById(R.id.remain_seconds_text);
        until(() -> remain.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, d.findViewById(R.id.point_layout).getVisibility());
        String first = remain.getText().toString();
        // The first shown value, digits only, is the remaining seconds; the next tick must show
        // one less, formatted with the default grouping, e.g. 1,200 then 1,199.
        long total = Long.parseLong(first.replaceAll("[^0-9]", ""));
        until(() -> !remain.getText().toString().equals(first));
        assertEquals(String.format(a.getString(R.string.gender_select_remain_seconds), NumberFormat.getInstance().format(total - 1)),
                remain.getText().toString());
        // A pause and resume reloads the free time; one countdown goes on, a second a tick.
        screen.pause().resume();
        idle(1500);
        long before = Long.parseLong(remain.getText().toString().replaceAll("[^0-9]", ""));
        idle(3000);
        // Over three seconds one countdown drops by about three; allowing four covers a tick
        // boundary, while two countdowns would drop about six.
        assertTrue(before - Long.parseLong(remain.getText().toString().replaceAll("[^0-9]", "")) <= 4);

        click(d, R.id.user_gender_male_radio);
        click(d, R.id.partner_gender_female_radio);
        click(d, R.id.confirm_button);
        until(() -> shown(R.id.waitingLayout));
    }

    @Test
    public void anOpenListDialogComesBackWhenTheScreenIsRecreated() {
        AttachView attach = a.findViewById(R.id.attachView);
        attach.setMinScreenHeight(1000);
        attach.findViewById(R.id.selectCallTypeButton).performClick();
        idle(100);
        // The list dialog opened before recreation must come back in the new activity's fragment
        // manager.
        screen.recreate();
        a = screen.get();
        idle(100);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("CallTypeSelectDialog"));
    }

    @Test
    public void directReasonNeedsADetailAndTheReportReachesTheBackend() throws IOException {
        chat();
        a.findViewById(R.id.reportButton).performClick();
        idle(200);
        View v = a.getSupportFragmentManager().findFragmentByTag("reportDialog").requireView();
        // Report stays disabled until a reason is picked.
        assertFalse(v.findViewById(R.id.buttonReport).isEnabled());
        click(v, R.id.radioButtonDirect);
        assertTrue(v.findViewById(R.id.buttonReport).isEnabled());
        click(v, R.id.buttonReport);
        // The direct reason with an empty detail is expected to toast instead of sending.
        assertEquals(a.getString(R.string.report_direct_reason_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) v.findViewById(R.id.editTextDetail)).setText("asked for money");
        idle(1600); // repeated clicks within 1.5 s are ignored
        click(v, R.id.buttonReport);
        until(() -> a.getSupportFragmentManager().findFragmentByTag("reportDialog") == null);
        assertEquals(a.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
        String received = backend.received.get(backend.received.size() - 1);
        // The backend's last received line must end with the target user id, the reason and the
        // detail in this form.
        assertTrue(received, received.endsWith("-> " + ChatUser.getUserId() + ": DIRECT asked for money"));
    }
}
