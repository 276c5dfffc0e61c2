package kr.pelvara.common.matching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.hdodenhof.circleimageview.CircleImageView;
import kr.pelvara.common.R;
import kr.pelvara.common.friend.PeopleTestBase;

public class MatchingHistoryActivityTest extends PeopleTestBase {

    @Test
    public void emptyHistoryShowsTheEmptyText() {
        MatchingHistoryActivity activity = Robolectric.buildActivity(MatchingHistoryActivity.class).setup().get();
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewEmpty).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerViewMatchingHistory)).getAdapter().getItemCount());
    }

    @Test
    public void pastPartnerGetsMailAndAChat() throws Exception {
        Partner partner = pair("UNKNOWN");
        MatchingHistoryActivity activity = Robolectric.buildActivity(MatchingHistoryActivity.class).setup().get();
        idle(500);
        assertEquals(View.GONE, activity.findViewById(R.id.textViewEmpty).getVisibility());
        View row = row(activity.findViewById(R.id.recyclerViewMatchingHistory), R.id.textViewNickname, partnerNickname);
        assertEquals(activity.getString(R.string.minutesAgo, 0), ((android.widget.TextView) row.findViewById(R.id.textViewCreatedAt)).getText().toString());
        // Any gender but MALE gets the female colours here.
        assertEquals(ContextCompat.getColor(activity, R.color.female_border),
                ((CircleImageView) row.findViewById(R.id.imageViewAvatar)).getBorderColor());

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
