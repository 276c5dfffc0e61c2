package kr.pelvara.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import app.util.ApiProvider;
import kr.pelvara.common.R;
import kr.pelvara.common.friend.PeopleTestBase;

public class MailBoxActivityTest extends PeopleTestBase {

    private MailBoxActivity activity;

    private View mailFrom(String nickname) {
        return row(activity.findViewById(R.id.recycler_messages), R.id.text_nickname, nickname);
    }

    /** Chooses the item in the row's popup menu and confirms the dialog it opens. */
    private void menuAndConfirm(String nickname, int itemId) {
        mailFrom(nickname).findViewById(R.id.image_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
    }

    @Test
    public void mailListDeleteBlockRefreshAndReply() throws Exception {
        activity = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_empty).getVisibility());

        Partner first = pair("FEMALE");
        String firstName = partnerNickname;
        first.call("POST", "mail", "{\"otherUserId\":" + myId + ",\"content\":\"hi there\"}");
        Partner second = pair("MALE");
        String secondName = partnerNickname;
        second.call("POST", "mail", "{\"otherUserId\":" + myId + ",\"content\":\"spam\"}");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        idle(500);
        assertFalse(swipe.isRefreshing());
        assertEquals(View.GONE, activity.findViewById(R.id.text_empty).getVisibility());
        assertEquals("hi there", ((android.widget.TextView) mailFrom(firstName).findViewById(R.id.text_content)).getText().toString());

        menuAndConfirm(secondName, R.id.action_block);
        assertTrue(ApiProvider.getApiService().getBlockedUsers().blockingFirst().stream().anyMatch(u -> u.getNickname().equals(secondName)));
        menuAndConfirm(secondName, R.id.action_delete);
        assertNull(mailFrom(secondName));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_messages)).getAdapter().getItemCount());

        mailFrom(firstName).performClick();
        sendMail(activity, "reply");
        assertTrue(first.call("GET", "mail", null).contains("\"content\":\"reply\""));
        assertNotNull(mailFrom(firstName));
    }

    @Test
    public void failedRefreshStopsTheSpinnerWhenTheRetryIsCancelled() {
        activity = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        idle(500);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        swipe.setRefreshing(true);
        backend.failNext(500, "down");
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        awaitDialog(activity.getString(R.string.server_error));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(swipe.isRefreshing());
    }
}
