package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kr.pelvara.common.R;
import kr.pelvara.common.friend.PeopleTestBase;
import kr.pelvara.common.matching.MatchingHistoryActivity;

public class MenuDialogTest extends PeopleTestBase {

    @Test
    public void showsTheMenuItemsUnderTheTitleAndCallsBackTheChosenOne() {
        MatchingHistoryActivity activity = Robolectric.buildActivity(MatchingHistoryActivity.class).setup().get();
        idle(300);
        List<MenuItem2> chosen = new ArrayList<>();
        new MenuDialog(activity, R.menu.other_user_menu, "Alice", item -> {
            chosen.add(item);
            return Unit.INSTANCE;
        }, null, new MenuDialogOptions(), false).show(activity);
        idle(100);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Alice", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        RecyclerView items = find(dialog.getWindow().getDecorView(), RecyclerView.class);
        assertNotNull(row(items, R.id.title, activity.getString(R.string.send_mail)));
        assertEquals(2, items.getAdapter().getItemCount());

        choose(R.string.start_chat);
        assertEquals(1, chosen.size());
        assertEquals(R.id.menuChat, chosen.get(0).getItemId());
        assertFalse(dialog.isShowing());
    }
}
