/*
 * Checks the mailbox list: its empty text, a pull to refresh that brings in mail from two
 * partners, blocking and deleting through each row's popup menu, and replying from a row. Each
 * pair call replaces partnerNickname, so the first name is saved before the second partner is
 * paired. A second test makes the refresh fail and checks that cancelling the retry dialog stops
 * the spinner.
 */
package kr.pelvara.common.message;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupMenu;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import app.util.ApiProvider;
import kr.pelvara.common.R;
import kr.pelvara.common.friend.PeopleTestBase;

public class MailBoxActivityTest extends PeopleTestBase {

    private MailBoxActivity activity;
    private SwipeRefreshLayout swipe;

    private void openMailBox() {
        activity = open(MailBoxActivity.class);
        swipe = activity.findViewById(R.id.swipe_refresh);
    }

    /**
     * Starts a refresh the way a swipe would: the spinner is turned on and the layout's private
     * listener, read by its field name mListener, is called directly.
     */
    private void pull() {
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    private View mailFrom(String nickname) {
        return row(activity.findViewById(R.id.recycler_messages), R.id.text_nickname, nickname);
    }

    /**
     * Opens the row's popup, fires the chosen item through the shadow's click listener and
     * confirms the dialog that follows.
     */
    private void menu(String nickname, int itemId) {
        mailFrom(nickname).findViewById(R.id.image_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void mailListDeleteBlockRefreshAndReply() throws Exception {
        openMailBox();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_empty).getVisibility());
        Partner first = pair("FEMALE");
        String firstName = partnerNickname;
        first.call("POST", "mail", "{\"otherUserId\":" + myId + ",\"content\":\"hi there\"}");
        pair("MALE").call("POST", "mail", "{\"otherUserId\":" + myId + ",\"content\":\"spam\"}");
        pull();
        idle(500);
        // The refresh has finished, so the spinner is off again.
        assertFalse(swipe.isRefreshing());
        assertEquals(View.GONE, activity.findViewById(R.id.text_empty).getVisibility());
        assertEquals("hi there", text(mailFrom(firstName), R.id.text_content));

        // partnerNickname now names the second, MALE partner, the one who sent the spam.
        menu(partnerNickname, R.id.action_block);
        assertEquals(partnerNickname, ApiProvider.getApiService().getBlockedUsers().blockingFirst().get(0).getNickname());
        menu(partnerNickname, R.id.action_delete);
        // A deleted mail no longer has a row, so the lookup returns null.
        assertNull(mailFrom(partnerNickname));

        mailFrom(firstName).performClick();
        sendMail(activity, "reply");
        assertTrue(first.call("GET", "mail", null).contains("\"content\":\"reply\""));
    }

    @Test
    public void failedRefreshStopsTheSpinnerWhenTheRetryIsCancelled() {
        openMailBox();
        // The next backend call answers 500, so the pull below fails.
        backend.failNext(500, "down");
        pull();
        awaitDialog(activity.getString(R.string.server_error));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(swipe.isRefreshing());
    }
}
