/*
 * Tests the nickname search screen and the room actions reached from it, using pair() to make a
 * partner findable and buy() to change points or premium state. search() opens the screen once,
 * reuses it, and returns the partner's row or null. quota() builds the expected quota line, in
 * which only the remaining free count changes. Room joins are checked through toasts,
 * JoinRoomEvent posts and the partner's room count on the backend.
 */
package kr.pelvara.common.friend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListDialogFragment;
import app.util.ApiProvider;
import app.util.Prefs;
import app.util.RoomController;
import bus.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;
import event.JoinRoomEvent;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.R;
import kr.pelvara.common.room.RoomActivity;
import kr.pelvara.common.room.RoomDto;

public class FindOtherUserActivityTest extends PeopleTestBase {

    /**
     * Opened by the first search() and kept for the rest of the test.
     */
    private FindOtherUserActivity activity;

    /**
     * Types the query, fires the search action on the field, waits, and returns the row showing
     * the partner's nickname.
     */
    private View search(String query) {
        if (activity == null) activity = open(FindOtherUserActivity.class);
        EditText field = activity.findViewById(R.id.editTextNickname);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(500);
        return row(activity.findViewById(R.id.recyclerViewUsers), R.id.textViewNickname, partnerNickname);
    }

    /**
     * Each round pairs with a new male partner and joins a room with him, raising my room count by
     * one.
     */
    private void joinRooms(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            pair("MALE");
            ApiProvider.getApiService().joinRoom(partnerId).blockingFirst();
        }
    }

    /**
     * Only the third format argument varies here; searchesPastTheQuotaCostPoints builds its own
     * line with 95 as the last argument.
     */
    private String quota(int remain) {
        return activity.getString(R.string.searchPropertyFormat, 1, 5, remain, 5, 0);
    }

    @Test
    public void searchListsMatchesWithHighlightAndQuota() throws Exception {
        pair("FEMALE");
        // Whitespace alone finds no row and leaves the field empty.
        assertNull(search(" \t "));
        assertEquals("", text(activity, R.id.editTextNickname));

        // A space inserted into the nickname still matches. The row's nickname carries length - 1
        // colour spans and a female avatar border, and the search uses one of the five free
        // searches, leaving 4.
        View row = search(partnerNickname.substring(0, 3) + " " + partnerNickname.substring(3));
        assertEquals("United States", text(row, R.id.textViewCountry));
        assertEquals(activity.getString(R.string.minutesAgo, 0), text(row, R.id.textViewSignedAt));
        Spanned nickname = (Spanned) ((TextView) row.findViewById(R.id.textViewNickname)).getText();
        assertEquals(partnerNickname.length() - 1, nickname.getSpans(0, 99, ForegroundColorSpan.class).length);
        assertEquals(activity.getColor(R.color.female_border), ((CircleImageView) row.findViewById(R.id.imageViewAvatar)).getBorderColor());
        assertEquals(quota(4), text(activity, R.id.textViewSearchProperty));
    }

    @Test
    public void searchesPastTheQuotaCostPoints() throws Exception {
        pair("FEMALE");
        // Five searches use up the free quota, and a blank search then reloads only the quota
        // line, which shows 0 left. The sixth search asks for points. After buying 100 points a
        // search costs 5, leaving 95.
        for (int i = 0; i < 5; i++) search(partnerNickname);
        search(" "); // refreshes the quota only
        assertEquals(quota(0), text(activity, R.id.textViewSearchProperty));
        search(partnerNickname);
        awaitDialog("Not enough points");
        buy("point_100");
        search(partnerNickname);
        search(" ");
        assertEquals(activity.getString(R.string.searchPropertyFormat, 1, 5, 0, 5, 95), text(activity, R.id.textViewSearchProperty));
    }

    @Test
    public void menuSendsMailAndJoinsRoomsUpToTheLimit() throws Exception {
        Partner partner = pair("FEMALE");
        // Clicking a row opens a menu titled with the nickname and holding two items. Choosing
        // send_mail leads to the mail dialog, and the partner's mailbox then holds the text.
        View row = search(partnerNickname);
        row.performClick();
        // The MenuDialog: the menu's two items under the nickname; the chosen one is called back.
        assertEquals(partnerNickname, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
        assertEquals(2, menuItems().getAdapter().getItemCount());
        choose(R.string.send_mail);
        sendMail(activity, "hello from search");
        awaitToast(activity.getString(R.string.mail_sent));
        assertTrue(partner.call("GET", "mail", null).contains("hello from search"));

        // Choosing start_chat joins a room, which gives one JoinRoomEvent and roomCount 1 on the
        // partner's side.
        List<JoinRoomEvent> joined = new ArrayList<>();
        EventBus.getInstance().toObservable(JoinRoomEvent.class).subscribe(joined::add);
        row.performClick();
        choose(R.string.start_chat);
        awaitToast(activity.getString(R.string.roomJoined));
        assertEquals(1, joined.size());
        assertTrue(partner.call("GET", "rooms/count", null).contains("\"roomCount\":1"));

        // Two more joins put me in three rooms. checkAndCreateRoom then asks first, and confirming
        // runs into the backend's room limit, so no further JoinRoomEvent arrives.
        joinRooms(2);
        pair("MALE");
        RoomController.INSTANCE.checkAndCreateRoom(activity, partnerId);
        awaitDialog(activity.getString(R.string.joinRoomMessage));
        press(DialogInterface.BUTTON_POSITIVE);
        awaitDialog("Room limit reached");
        assertEquals(1, joined.size());
    }

    @Test
    public void premiumSeesNoQuotaAndJoinsPastThreeRoomsWithoutAsking() throws Exception {
        // A day of premium hides the quota line and lets a fourth room be joined straight away,
        // with no confirming dialog.
        buy("premium_day");
        joinRooms(3);
        Partner fourth = pair("MALE");
        search("");
        assertEquals(View.GONE, activity.findViewById(R.id.textViewSearchProperty).getVisibility());
        RoomController.INSTANCE.checkAndCreateRoom(activity, partnerId);
        awaitToast(activity.getString(R.string.roomJoined));
        assertTrue(fourth.call("GET", "rooms/count", null).contains("\"roomCount\":1"));
    }

    @Test
    public void invitedUserOpensTheRoomFromTheStartScreensRooms() throws Exception {
        Partner partner = pair("FEMALE");
        // Before any room exists, the rooms menu only toasts no_rooms.
        ChattingActivity start = open(ChattingActivity.class);
        shadowOf(start).clickMenuItem(R.id.action_rooms);
        awaitToast(start.getString(R.string.no_rooms));

        search(partnerNickname).performClick();
        choose(R.string.start_chat);
        awaitToast(activity.getString(R.string.roomJoined));
        Prefs.putString("user.unique.key", partner.key); // the invited user's phone
        ChattingActivity invited = open(ChattingActivity.class);
        shadowOf(invited).clickMenuItem(R.id.action_rooms);
        until(() -> invited.getSupportFragmentManager().findFragmentByTag("RoomListDialog") != null);
        idle(300);
        ListDialogFragment<?> rooms = (ListDialogFragment<?>) invited.getSupportFragmentManager().findFragmentByTag("RoomListDialog");
        ListView list = rooms.requireView().findViewById(R.id.list_view);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        RoomDto room = shadowOf(invited).getNextStartedActivity().getParcelableExtra(RoomDto.KEY);
        assertEquals(myId, room.getUserId());
        assertEquals(list.getItemAtPosition(0), room.getNickname());
        RoomActivity screen = Robolectric.buildActivity(RoomActivity.class,
                new android.content.Intent(invited, RoomActivity.class).putExtra(RoomDto.KEY, room)).setup().get();
        idle(300);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.allowOptionLayout).getVisibility());
    }
}
