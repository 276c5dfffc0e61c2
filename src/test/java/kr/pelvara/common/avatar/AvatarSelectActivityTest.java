package kr.pelvara.common.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.common.ChatUser;
import app.util.Prefs;
import bus.EventBus;
import event.AvatarChangedEvent;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.R;

public class AvatarSelectActivityTest extends AppTestBase {

    @Test
    public void avatarChosenFromGridIsSavedAnnouncedAndClosesTheScreen() throws Exception {
        List<AvatarChangedEvent> events = new ArrayList<>();
        EventBus.getInstance().observe(AvatarChangedEvent.class).subscribe(events::add);
        AvatarSelectActivity a = Robolectric.buildActivity(AvatarSelectActivity.class).setup().get();
        idle(400);

        // Avatars of both genders: the notice tells that the choice also sets the gender.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.avatar_select_message),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        RecyclerView grid = a.findViewById(R.id.defaultAvatarList);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        assertEquals(4, grid.getAdapter().getItemCount());

        grid.getChildAt(1).performClick();
        idle(400);

        String me = new Partner(ChatUser.getUserUniqueKey()).call("GET", "user/me", null);
        assertTrue(me, me.contains("avatar/2.png"));
        assertEquals(1, events.size());
        assertTrue(events.get(0).getLink().endsWith("avatar/2.png"));
        assertEquals("FEMALE", Prefs.getString("last.gender2", null));
        assertTrue(a.isFinishing());
    }
}
