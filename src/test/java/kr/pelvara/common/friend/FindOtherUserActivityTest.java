package kr.pelvara.common.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.util.ApiProvider;
import app.util.RoomController;
import bus.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;
import event.JoinRoomEvent;
import kr.pelvara.common.R;

public class FindOtherUserActivityTest extends PeopleTestBase {

    private FindOtherUserActivity activity;

    private void search(String query) {
        EditText field = activity.findViewById(R.id.editTextNickname);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(500);
    }

    private String quota() {
        return ((TextView) activity.findViewById(R.id.textViewSearchProperty)).getText().toString();
    }

    private Partner joinThreeRoomsAndPairAFourth() throws Exception {
        for (int i = 0; i < 3; i++) {
            pair("FEMALE");
            ApiProvider.getApiService().joinRoom(partnerId).blockingFirst();
        }
        return pair("FEMALE");
    }

    @Test
    public void searchListsMatchesWithHighlightAndQuota() throws Exception {
        pair("FEMALE");
        activity = Robolectric.buildActivity(FindOtherUserActivity.class).setup().get();
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSearchProperty).getVisibility());
        assertEquals(activity.getString(R.string.searchPropertyFormat, 1, 5, 5, 5, 0), quota());

        search(" \t ");
        assertEquals("", ((EditText) activity.findViewById(R.id.editTextNickname)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.recyclerViewUsers);
        assertNull(list.getAdapter());

        search(partnerNickname.substring(0, 3) + " " + partnerNickname.substring(3));
        View row = row(list, R.id.textViewNickname, partnerNickname);
        assertEquals(new Locale("", "US").getDisplayCountry(), ((TextView) row.findViewById(R.id.textViewCountry)).getText().toString());
        assertEquals(activity.getString(R.string.minutesAgo, 0), ((TextView) row.findViewById(R.id.textViewSignedAt)).getText().toString());
        Spanned nickname = (Spanned) ((TextView) row.findViewById(R.id.textViewNickname)).getText();
        ForegroundColorSpan[] spans = nickname.getSpans(0, nickname.length(), ForegroundColorSpan.class);
        assertEquals(partnerNickname.length() - 1, spans.length);
        assertEquals(Color.RED, spans[0].getForegroundColor());
        assertEquals(ContextCompat.getColor(activity, R.color.female_border),
                ((CircleImageView) row.findViewById(R.id.imageViewAvatar)).getBorderColor());
        assertEquals(activity.getString(R.string.searchPropertyFormat, 1, 5, 4, 5, 0), quota());
    }

    @Test
    public void searchBeyondTheQuotaIsRefusedWithoutPoints() throws Exception {
        pair("MALE");
        activity = Robolectric.buildActivity(FindOtherUserActivity.class).setup().get();
        for (int i = 0; i < 5; i++) search(partnerNickname);
        assertEquals(activity.getString(R.string.searchPropertyFormat, 1, 5, 0, 5, 0), quota());
        RecyclerView.Adapter<?> before = ((RecyclerView) activity.findViewById(R.id.recyclerViewUsers)).getAdapter();

        search(partnerNickname);
        awaitDialog("Not enough points");
        assertTrue(before == ((RecyclerView) activity.findViewById(R.id.recyclerViewUsers)).getAdapter());
    }

    @Test
    public void menuSendsMailAndJoinsARoom() throws Exception {
        Partner partner = pair("FEMALE");
        activity = Robolectric.buildActivity(FindOtherUserActivity.class).setup().get();
        search(partnerNickname);
        View row = row(activity.findViewById(R.id.recyclerViewUsers), R.id.textViewNickname, partnerNickname);

        row.performClick();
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
    }

    @Test
    public void chatPastThreeRoomsAsksFirstAndTheLimitHolds() throws Exception {
        activity = Robolectric.buildActivity(FindOtherUserActivity.class).setup().get();
        joinThreeRoomsAndPairAFourth();
        ShadowToast.reset();

        RoomController.INSTANCE.checkAndCreateRoom(activity, partnerId);
        awaitDialog(activity.getString(R.string.joinRoomMessage));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDialog("Room limit reached");
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void premiumSeesNoQuotaAndJoinsPastThreeRoomsWithoutAsking() throws Exception {
        buy("premium_day");
        Partner fourth = joinThreeRoomsAndPairAFourth();
        activity = Robolectric.buildActivity(FindOtherUserActivity.class).setup().get();
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSearchProperty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewSearchProperty).getVisibility());

        RoomController.INSTANCE.checkAndCreateRoom(activity, partnerId);
        awaitToast(activity.getString(R.string.roomJoined));
        assertTrue(fourth.call("GET", "rooms/count", null).contains("\"roomCount\":1"));
    }
}
