/*
 * Drives the matching history screen against the shared test backend: with no partner the empty
 * text shows, and after one partner is paired and the screen is opened again, that partner's row
 * offers mail and chat. Each action runs a row click, then a menu choice, then a check made
 * through the partner's own backend calls, so what the server stored is tested, not only the
 * screen.
 */
package kr.pelvara.common.matching;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import kr.pelvara.common.R;
import kr.pelvara.common.friend.PeopleTestBase;

public class MatchingHistoryActivityTest extends PeopleTestBase {

    @Test
    public void pastPartnersWithEmptyTextMailAndChat() throws Exception {
        assertEquals(View.VISIBLE, open(MatchingHistoryActivity.class).findViewById(R.id.textViewEmpty).getVisibility());

        Partner partner = pair("UNKNOWN");
        // Opened again after pairing, because the earlier instance was built while the history was
        // still empty.
        MatchingHistoryActivity activity = open(MatchingHistoryActivity.class);
        assertEquals(View.GONE, activity.findViewById(R.id.textViewEmpty).getVisibility());
        View row = row(activity.findViewById(R.id.recyclerViewMatchingHistory), R.id.textViewNickname, partnerNickname);

        row.performClick();
        choose(R.string.send_mail);
        sendMail(activity, "hello again");
        assertTrue(partner.call("GET", "mail", null).contains("hello again"));

        row.performClick();
        choose(R.string.start_chat);
        awaitToast(activity.getString(R.string.roomJoined));
        // Joining from the history leaves the partner with exactly one room.
        assertTrue(partner.call("GET", "rooms/count", null).contains("\"roomCount\":1"));
    }

    @Test
    public void blankMailIsRefused() throws Exception {
        Partner partner = pair("UNKNOWN");
        MatchingHistoryActivity activity = open(MatchingHistoryActivity.class);
        row(activity.findViewById(R.id.recyclerViewMatchingHistory), R.id.textViewNickname, partnerNickname).performClick();
        choose(R.string.send_mail);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SendMailDialog");
        ((EditText) dialog.requireView().findViewById(R.id.editTextMail)).setText(" \n ");
        dialog.requireView().findViewById(R.id.buttonSend).performClick();
        idle(300);
        assertEquals(activity.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        // The dialog stays open after the refusal, so the text can still be corrected.
        assertNotNull(dialog.getDialog());
        // An empty JSON array: no mail reached the partner.
        assertEquals("[]", partner.call("GET", "mail", null));
    }
}
