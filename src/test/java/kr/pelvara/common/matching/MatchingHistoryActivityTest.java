package kr.pelvara.common.matching;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;

import kr.pelvara.common.R;
import kr.pelvara.common.friend.PeopleTestBase;

public class MatchingHistoryActivityTest extends PeopleTestBase {

    @Test
    public void pastPartnersWithEmptyTextMailAndChat() throws Exception {
        assertEquals(View.VISIBLE, open(MatchingHistoryActivity.class).findViewById(R.id.textViewEmpty).getVisibility());

        Partner partner = pair("UNKNOWN");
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
        assertTrue(partner.call("GET", "rooms/count", null).contains("\"roomCount\":1"));
    }
}
