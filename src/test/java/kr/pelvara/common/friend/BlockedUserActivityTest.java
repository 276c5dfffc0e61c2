package kr.pelvara.common.friend;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import app.common.ChatUser;
import app.util.ApiProvider;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.R;

public class BlockedUserActivityTest extends AppTestBase {

    private static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    @Test
    public void blockedUsersListedAndUnblockReloadsTheList() throws Exception {
        // A past partner, blocked by this user.
        Partner me = new Partner(ChatUser.getUserUniqueKey());
        Partner other = new Partner("blocked-" + UUID.randomUUID());
        me.call("POST", "chat/connect", "{\"gender\":\"MALE\",\"preferGender\":\"UNKNOWN\"}");
        other.call("POST", "chat/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}");
        com.google.gson.JsonObject last = com.google.gson.JsonParser.parseString(me.call("GET", "matching/history", null))
                .getAsJsonArray().get(0).getAsJsonObject();
        ApiProvider.getApiService().blockUser(last.get("userId").getAsLong()).blockingAwait();

        BlockedUserActivity a = Robolectric.buildActivity(BlockedUserActivity.class).setup().get();
        idle(400);
        RecyclerView list = a.findViewById(R.id.recyclerViewBlockedUsers);
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(last.get("nickname").getAsString(), ((TextView) row.findViewById(R.id.textViewNickname)).getText().toString());
        assertEquals("United States", ((TextView) row.findViewById(R.id.textViewCountry)).getText().toString());

        row.performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        RecyclerView items = findList(menu.getWindow().getDecorView());
        layout(items);
        assertEquals(1, items.getAdapter().getItemCount());
        items.getChildAt(0).performClick();
        idle(400);

        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("[]", me.call("GET", "users/blocked", null));
    }
}
