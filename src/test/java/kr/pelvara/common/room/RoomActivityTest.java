/*
 * Opens the chat room screen for a room joined on the shared backend and checks its session setup,
 * message paging, sending, typing notices, allow and leave flows, pushes, recreation, menu actions
 * and ads. join sets up the partner and the room, open builds the screen from a RoomDto, and
 * openIdle does both and then waits; tests that must act before the screen opens call join and
 * open apart. Pushes the screen sends are checked through toPartner, pushes to me arrive through
 * deliverPushes(MY_TOKEN), and close destroys any screen a test left open.
 */
package kr.pelvara.common.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.common.ChatUser;
import app.util.ApiProvider;
import app.util.Prefs;
import bus.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;
import event.RoomChangedEvent;
import history.ChatHistory;
import io.reactivex.rxjava3.observers.TestObserver;
import kr.pelvara.common.Gender;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.friend.PeopleTestBase;
import ui.DialogPointTransfer;

/** The room screen, opened as its host would: an Intent with the RoomDto of a room joined on the backend. */
public class RoomActivityTest extends PeopleTestBase {
    /**
     * Kept so that close, recreation and destruction can drive the screen's lifecycle.
     */
    private ActivityController<RoomActivity> screen;
    private RoomActivity a;
    private Partner partner;
    private long roomId;
    /**
     * Set by join so that open builds the RoomDto with the same roles.
     */
    private boolean master, allowed;

    /** A room with a new partner: mine (I am master) or the partner's; allowed by the partner if asked. */
    private void join(boolean master, boolean allowed) throws IOException {
        this.master = master;
        this.allowed = allowed;
        partner = pair("FEMALE");
        roomId = master ? ApiProvider.getApiService().joinRoom(partnerId).blockingFirst()
                : Long.parseLong(partner.call("POST", "rooms/join?otherUserId=" + myId, null));
        // The partner allows the room, matching the allowed flag the RoomDto will carry.
        if (allowed) partner.call("POST", "rooms/" + roomId + "/allow", null);
        // Takes the pushes made during setup, so later checks see only pushes the test itself
        // causes.
        backend.takePushes();
    }

    private void open() {
        // The partner's token and the allowed and master flags come from join; the profile image
        // is null.
        RoomDto dto = new RoomDto(roomId, partnerId, partnerNickname, null, Gender.FEMALE, partner.token, "android", allowed, master);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as on a phone
        screen = Robolectric.buildActivity(RoomActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RoomActivity.class).putExtra(RoomDto.KEY, dto)).setup();
        a = screen.get();
    }

    private void openIdle(boolean master, boolean allowed) throws IOException {
        join(master, allowed);
        open();
        idle(300);
    }

    @After
    public void close() {
        // Skipped when no screen was built or when the test already destroyed it.
        if (screen != null && !a.isDestroyed()) screen.pause().stop().destroy();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private EditText input() {
        return a.findViewById(R.id.editTextMessage);
    }

    private ListView list() {
        return a.findViewById(R.id.messages);
    }

    private Message row(int i) {
        return (Message) list().getAdapter().getItem(i);
    }

    private Message lastRow() {
        // The adapter count includes footer views such as the typing row, so they are subtracted
        // to reach the last message.
        return row(list().getAdapter().getCount() - 1 - list().getFooterViewsCount());
    }

    private void layout() {
        // Measures and lays out the list at 1080 by 1500 so its visible positions are known and a
        // selection at the top reaches the list.
        list().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 1080, 1500);
    }

    private void partnerSays(String text) throws IOException {
        // The JSON is built by concatenation, so the text must hold no quote or backslash.
        partner.call("POST", "chat/message", "{\"to\":\"-\",\"content\":\"" + text + "\",\"roomId\":" + roomId + "}");
    }

    private List<Map<String, String>> toPartner(String type) {
        // Keeps only pushes to the partner's token with this type and this room id, and returns
        // their data maps.
        return backend.takePushes().stream().filter(p -> p.token.equals(partner.token) && type.equals(p.data.get("type"))
                && String.valueOf(roomId).equals(p.data.get("roomId"))).map(p -> p.data).collect(Collectors.toList());
    }

    @Test
    public void openFillsTheSessionAndTheMastersInputWaitsForTheAllowPush() throws IOException {
        openIdle(true, false);
        assertEquals(partner.token, ChatUser.getToken());
        assertEquals(partnerNickname, ChatUser.getNickname());
        assertEquals(Long.valueOf(partnerId), ChatUser.getUserId());
        assertEquals(Long.valueOf(roomId), ChatUser.getRoomId());
        assertEquals(partnerNickname, a.getTitle().toString());
        // The master cannot send until the partner allows; the admin notice shows and the
        // invitee's allow options do not.
        assertFalse(a.findViewById(R.id.sendButton).isEnabled());
        assertTrue(shown(R.id.adminTextView));
        assertFalse(shown(R.id.allowOptionLayout));

        partner.call("POST", "rooms/" + roomId + "/allow", null);
        deliverPushes(MY_TOKEN);
        // The allow push reaches me and opens the input, and the admin notice goes away.
        until(() -> input().isEnabled());
        assertFalse(shown(R.id.adminTextView));
    }

    @Test
    public void historyPagesOlderMessagesInAtTheTopKeepingThePosition() throws IOException {
        join(true, true);
        // 200 messages, m0 to m199, queued as pushes to me before the screen opens.
        for (int i = 0; i < 200; i++) partnerSays("m" + i);
        deliverPushes(MY_TOKEN);
        open();
        // The first page is the newest 100, so m100 is at the top and m199 at the bottom.
        until(() -> list().getAdapter().getCount() == 100);
        assertEquals("m100", row(0).getContent());
        assertEquals("m199", lastRow().getContent());
        // Each row links to the one before it, so the last row, index 99, points to row 98.
        assertEquals(row(98), lastRow().getPrevious());
        layout();
        // The list opens scrolled down toward the newest message, not at the top.
        assertTrue(list().getFirstVisiblePosition() > 0);

        // Reaching the top loads the older page.
        list().setSelection(0);
        layout();
        until(() -> list().getAdapter().getCount() == 200);
        assertEquals("m0", row(0).getContent());
        // The pages are joined: row 100, the old top m100, links back to row 99, m99.
        assertEquals(row(99), row(100).getPrevious());
        layout();
        // The old top row stays in view at position 100 after the older 100 rows are inserted
        // above it.
        assertEquals(100, list().getFirstVisiblePosition());

        list().setSelection(0); // 200 rows: the next page is empty
        layout();
        idle(300);
        assertEquals(200, list().getAdapter().getCount());
    }

    @Test
    public void sendsByButtonAndEnterWithTypingNoticesBothWays() throws IOException {
        openIdle(true, true);
        input().setText("h");
        input().setText("  ");
        input().setText("he");
        input().setText("hel");
        // These four edits within 300 ms produce one TYPING push, and it carries "he".
        idle(300);
        List<Map<String, String>> typing = toPartner("TYPING");
        assertEquals(1, typing.size());
        assertEquals("he", typing.get(0).get("message"));
        a.findViewById(R.id.sendButton).performClick();
        // Waits until the sent row is marked sent; by then the input is cleared.
        until(() -> lastRow().isSent());
        assertEquals("", input().getText().toString());
        assertEquals("hel", lastRow().getContent());
        assertEquals("hel", toPartner("MESSAGE").get(0).get("content"));
        // ChatHistory's entry for the room now holds the sent text as ME_TEXT.
        assertEquals("ME_TEXT", ChatHistory.INSTANCE.getByRoomId(roomId).getType());
        assertEquals("hel", ChatHistory.INSTANCE.getByRoomId(roomId).getContent());

        // With send by enter off, a trailing newline does not send.
        input().setText("no\n");
        idle(300);
        assertEquals("hel", lastRow().getContent());
        // With the preference on, a typed newline and an Enter key event each send the text before
        // them.
        Prefs.putBoolean("send.by.enter", true);
        input().setText("line\n");
        until(() -> "line".equals(lastRow().getContent()));
        input().setText("key");
        input().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        until(() -> "key".equals(lastRow().getContent()));

        partner.call("POST", "chat/typing", "{\"roomId\":" + roomId + ",\"message\":\"wri\"}");
        deliverPushes(MY_TOKEN);
        idle(100);
        // The partner's typing push adds one footer row with the typed text, the partner's
        // nickname and a pink border.
        assertEquals(1, list().getFooterViewsCount());
        TextView partnerTyping = a.findViewById(R.id.textViewMessageTypingMessage);
        assertEquals("wri", partnerTyping.getText().toString());
        assertEquals(View.VISIBLE, partnerTyping.getVisibility());
        assertEquals(partnerNickname, ((TextView) a.findViewById(R.id.textViewStrangerName)).getText().toString());
        assertEquals(ContextCompat.getColor(a, R.color.pink_stroke), ((CircleImageView) a.findViewById(R.id.imageViewProfile)).getBorderColor());
        idle(2000);
        assertTrue(shown(R.id.textViewMessageTypingMessage));
        idle(1300);
        // The notice is still up 2000 ms after it appeared and gone by 3300 ms.
        assertFalse(shown(R.id.textViewMessageTypingMessage));
    }

    @Test
    public void inviteeAllowsTheRoomAndInputOpens() throws IOException {
        openIdle(false, false);
        assertTrue(shown(R.id.allowOptionLayout));
        assertFalse(shown(R.id.adminTextView));
        assertFalse(input().isEnabled());
        TestObserver<RoomChangedEvent> changes = EventBus.getInstance().toObservable(RoomChangedEvent.class).test();
        a.findViewById(R.id.allowButton).performClick();
        until(() -> input().isEnabled());
        assertFalse(shown(R.id.allowOptionLayout));
        // Allowing posts one RoomChangedEvent and sends one ROOM_ALLOW push to the partner.
        changes.assertValueCount(1);
        assertEquals(1, toPartner("ROOM_ALLOW").size());
    }

    @Test
    public void inviteeLeavesTheRoomAndTheScreenCloses() throws IOException {
        openIdle(false, false);
        TestObserver<RoomChangedEvent> changes = EventBus.getInstance().toObservable(RoomChangedEvent.class).test();
        a.findViewById(R.id.leaveButton).performClick();
        until(() -> a.isFinishing());
        // Leaving posts one RoomChangedEvent and sends one DISCONNECT push while the screen
        // closes.
        changes.assertValueCount(1);
        assertEquals(1, toPartner("DISCONNECT").size());
    }

    @Test
    public void roomPushesAppendAndReadAndTheStateSurvivesRecreation() throws IOException {
        openIdle(true, true);
        input().setText("mine");
        a.findViewById(R.id.sendButton).performClick();
        until(() -> lastRow().isSent());
        Message mine = lastRow();
        // My sent message starts unread.
        assertFalse(mine.isRead());
        partner.call("POST", "rooms/join?otherUserId=" + myId, null); // reopening sends READ_MESSAGE
        deliverPushes(MY_TOKEN);
        until(mine::isRead);

        partnerSays("hi");
        deliverPushes(MY_TOKEN);
        until(() -> "hi".equals(lastRow().getContent()));
        assertEquals(MessageType.OTHER_TEXT, lastRow().getType());
        // After the partner's message the room's history entry is unread.
        assertFalse(ChatHistory.INSTANCE.getByRoomId(roomId).getRead());

        ChatUser.setNickname("renamed");
        screen.recreate();
        a = screen.get();
        // Recreation marks the history read, keeps the nickname set just before it rather than the
        // RoomDto's, keeps the room id and restores both rows.
        assertTrue(ChatHistory.INSTANCE.getByRoomId(roomId).getRead());
        assertEquals("renamed", ChatUser.getNickname());
        assertEquals(Long.valueOf(roomId), ChatUser.getRoomId());
        until(() -> list().getAdapter().getCount() == 2);

        screen.pause().stop().destroy();
        // Destroying the screen clears the session's room id.
        assertNull(ChatUser.getRoomId());
    }

    @Test
    public void menuReportsTransfersPointsCheckedByTheServerAndGoesUp() throws IOException {
        openIdle(true, true);
        shadowOf(a).clickMenuItem(R.id.action_report);
        idle(100);
        // Report opens no dialog while the room has no messages; after the partner's first message
        // it does.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("reportDialog"));
        partnerSays("hi");
        deliverPushes(MY_TOKEN);
        until(() -> list().getAdapter().getCount() == 1);
        shadowOf(a).clickMenuItem(R.id.action_report);
        idle(100);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("reportDialog"));

        shadowOf(a).clickMenuItem(R.id.action_point_transfer);
        idle(100);
        DialogPointTransfer dialog = (DialogPointTransfer) a.getSupportFragmentManager().findFragmentByTag("PointTransferDialog");
        View d = dialog.requireView();
        assertEquals("Send points to " + partnerNickname, ((TextView) d.findViewById(R.id.textViewTransferTarget)).getText().toString());
        ((EditText) d.findViewById(R.id.editTextPoint)).setText("40");
        d.findViewById(R.id.buttonSend).performClick();
        awaitDialog("Not enough points");
        assertNotNull(dialog.getDialog());

        // After 100 points are bought, the same send succeeds and the dialog closes.
        buy("point_100");
        d.findViewById(R.id.buttonSend).performClick();
        awaitToast(a.getString(R.string.point_transfer_sent));
        assertNull(dialog.getDialog());
        // 100 - 40 = 60 points are left for me, and the partner now holds 40.
        assertEquals(60, ApiProvider.getApiService().getMyInfo().blockingFirst().getPoint());
        assertTrue(partner.call("GET", "user/me", null).contains("\"point\":40"));

        // The home button finishes the screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void infoWithViewAdLoadsBothAdsAndShowsTheSecond() throws IOException {
        join(true, true);
        // A one-element array, so the listener below can count loads.
        int[] loads = {0};
        synchronized (backend) { // the info call waits until the listener is set
            open();
            ((AdView) a.findViewById(R.id.roomAdView1)).setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    loads[0]++;
                }
            });
            // While the lock holds the info call back, the second ad view stays hidden.
            assertFalse(shown(R.id.roomAdView2));
        }
        until(() -> shown(R.id.roomAdView2));
        // The first ad view reported exactly one load.
        assertEquals(1, loads[0]);
    }
}
