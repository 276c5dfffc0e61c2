/*
 * Walks the bulk mail screen through its checks in order: options first, then points, then text,
 * and finally a send whose toast lists its recipients. The screen is opened again after each
 * purchase so that it reads the new balance.
 */
package kr.pelvara.common.message;

import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import kr.pelvara.common.R;
import kr.pelvara.common.friend.PeopleTestBase;

public class BulkMessageActivityTest extends PeopleTestBase {

    private BulkMessageActivity activity;

    /**
     * Fills the message box, presses send and waits 500 ms, then returns the latest toast as the
     * screen's answer.
     */
    private String send(String text) {
        ((EditText) activity.findViewById(R.id.edit_message)).setText(text);
        activity.findViewById(R.id.button_send).performClick();
        idle(500);
        return ShadowToast.getTextOfLatestToast();
    }

    private String chooseAllAndNeed() {
        // Picks one option in each group: male, the other target and a count of 10.
        for (int id : new int[]{R.id.radio_male, R.id.radio_target_other, R.id.radio_count_10}) activity.findViewById(id).performClick();
        return text(activity, R.id.text_need_point);
    }

    @Test
    public void optionsCostAndTextAreCheckedThenTheSentMailListsRecipients() throws Exception {
        buy("premium_day"); // premium pays for bulk mail too
        activity = open(BulkMessageActivity.class);
        assertEquals(activity.getString(R.string.select_all_options), send("hello men"));
        // The second number follows the points held: 0 here, and 100 once point_100 is bought.
        assertEquals(activity.getString(R.string.need_bulk_message_point, 100, 0), chooseAllAndNeed());
        assertEquals(activity.getString(R.string.not_enough_point), send("hello men"));

        Partner partner = pair("MALE");
        buy("point_100");
        activity = open(BulkMessageActivity.class);
        assertEquals(activity.getString(R.string.need_bulk_message_point, 100, 100), chooseAllAndNeed());
        assertEquals(activity.getString(R.string.empty_message), send("  "));
        String[] lines = send("hello men").split("\n");
        // The toast's first line is the success text with the recipient count and an empty tail,
        // trimmed; each later line is a nickname, so one paired partner gives lines.length 2 and a
        // count of 1.
        assertEquals(activity.getString(R.string.success_bulk_message, lines.length - 1, "").trim(), lines[0]);
        assertEquals(partnerNickname, lines[1]);
        assertTrue(partner.call("GET", "mail", null).contains("hello men"));
        assertEquals("", text(activity, R.id.edit_message));
        // The 100 points were spent, so the held amount drops back to 0.
        until(() -> activity.getString(R.string.need_bulk_message_point, 100, 0).equals(text(activity, R.id.text_need_point)));
    }
}
