package kr.pelvara.common.friend;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.util.ApiProvider;
import app.util.RoomController;
import bus.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;
import event.JoinRoomEvent;
import kr.pelvara.common.R;

public class FindOtherUserActivityTest extends PeopleTestBase {

    private FindOtherUserActivity activity;

    private View search(String query) {
        if (activity == null) activity = open(FindOtherUserActivity.class);
        EditText field = activity.findViewById(R.id.editTextNickname);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(500);
        return row(activity.findViewById(R.id.recyclerViewUsers), R.id.textViewNickname, partnerNickname);
    }

    private void joinRooms(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            pair("MALE");
            ApiProvider.getApiService().joinRoom(partnerId).blockingFirst();
        }
    }

    private String quota(int remain) {
        return activity.getString(R.string.searchPropertyFormat, 1, 5, remain, 5, 0);
    }

    @Test
    public void searchListsMatchesWithHighlightAndQuota() throws Exception {
        pair("FEMALE");
        assertNull(search(" \t "));
        assertEquals("", text(activity, R.id.editTextNickname));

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
        View row = search(partnerNickname);
        row.performClick();
        // The MenuDialog: the menu's two items under the nickname; the chosen one is called back.
        assertEquals(partnerNickname, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alertTitle));
        assertEquals(2, menuItems().getAdapter().getItemCount());
        choose(R.string.send_mail);
        sendMail(activity, "hello from search");
        awaitToast(activity.getString(R.string.mail_sent));
        assertTrue(partner.call("GET", "mail", null).contains("hello from search"));

        List<JoinRoomEvent> joined = new ArrayList<>();
        EventBus.getInstance().toObservable(JoinRoomEvent.class).subscribe(joined::add);
        row.performClick();
        choose(R.string.start_chat);
        awaitToast(activity.getString(R.string.roomJoined));
        assertEquals(1, joined.size());
        assertTrue(partner.call("GET", "rooms/count", null).contains("\"roomCount\":1"));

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
        buy("premium_day");
        joinRooms(3);
        Partner fourth = pair("MALE");
        search("");
        assertEquals(View.GONE, activity.findViewById(R.id.textViewSearchProperty).getVisibility());
        RoomController.INSTANCE.checkAndCreateRoom(activity, partnerId);
        awaitToast(activity.getString(R.string.roomJoined));
        assertTrue(fourth.call("GET", "rooms/count", null).contains("\"roomCount\":1"));
    }
}
