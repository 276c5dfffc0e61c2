package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;

import app.util.Prefs;
import kr.pelvara.common.ChatScreenTestBase;
import kr.pelvara.common.R;
import kr.pelvara.common.payment.PaymentActivity;
import kr.pelvara.common.payment.PaymentActivityTest;

/** The gender dialog that Start opens: saved choices, do-not-ask, charging, and premium's free countdown. */
public class GenderSelectFragmentTest extends ChatScreenTestBase {

    @Test
    public void savedGendersAreShownAndDoNotAskConnectsAtOnce() {
        Prefs.putString("last.gender2", "FEMALE");
        Prefs.putString("last.perfer.gender", "MALE");
        View d = genderDialog();
        assertEquals(View.GONE, d.findViewById(R.id.user_gender_radio_group).getVisibility());
        assertTrue(((RadioButton) d.findViewById(R.id.user_gender_female_radio)).isChecked());
        assertTrue(((RadioButton) d.findViewById(R.id.partner_gender_male_radio)).isChecked());

        click(d, R.id.charge_button);
        assertEquals(PaymentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(d, R.id.do_not_ask_check_box);
        assertEquals(a.getString(R.string.canceling_do_not_ask), ShadowToast.getTextOfLatestToast());
        assertTrue(Prefs.getBoolean("do.not.ask.gender", false));

        ((GenderSelectFragment) a.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog")).dismiss();
        idle(100);
        a.findViewById(R.id.connectButton).performClick();
        until(() -> shown(R.id.waitingLayout));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog"));
    }

    @Test
    public void premiumTimeCountsDownAndLetsAPartnerGenderBePickedWithoutPoints() {
        PaymentActivityTest.subscribe();
        BillingClient.resetForTest();
        View d = genderDialog();
        TextView remain = d.findViewById(R.id.remain_seconds_text);
        until(() -> remain.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, d.findViewById(R.id.point_layout).getVisibility());
        String first = remain.getText().toString();
        long total = Long.parseLong(first.replaceAll("[^0-9]", ""));
        assertTrue(total > 29 * 86_400);
        idle(1000);
        until(() -> !remain.getText().toString().equals(first));
        assertEquals(String.format(a.getString(R.string.gender_select_remain_seconds), NumberFormat.getInstance().format(total - 1)),
                remain.getText().toString());

        click(d, R.id.user_gender_male_radio);
        click(d, R.id.partner_gender_female_radio);
        click(d, R.id.confirm_button);
        until(() -> shown(R.id.waitingLayout));
        assertFalse(a.getString(R.string.point_is_not_enough_swipe_warn).equals(ShadowToast.getTextOfLatestToast()));
    }
}
