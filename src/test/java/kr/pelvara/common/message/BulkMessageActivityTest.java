package kr.pelvara.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import kr.pelvara.common.R;
import kr.pelvara.common.friend.PeopleTestBase;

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
        buy("point_100");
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
        await(activity.getString(R.string.need_bulk_message_point, 100, 0), this::needText);
    }
}
