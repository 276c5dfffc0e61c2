/*
 * Tests the face-talk and voice-talk sheets on the chatting screen against the test backend. It
 * covers starting a paid call from the attach panel and joining a call by tapping an invitation
 * row. Shared helpers pair a chat, grant permissions, buy points, pick a call type, wait for a
 * sheet and capture the intent that starts the call; the public static ones can be reused by other
 * tests. Every screen opened through `chatting` is recorded in `opened`, and the @After hook
 * destroys it. Expected balances and descriptions are derived from the backend's price constants.
 */
package app.video.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.ApiProvider;
import backend.BackendServer;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.http.ConnectForm;
import kr.pelvara.common.payment.PaymentActivityTest;
import kr.pelvara.common.payment.PurchaseRequest;
import kr.pelvara.common.twilio.TwilioVideoActivity;
import kr.pelvara.common.twilio.TwilioVoiceActivity;
import kr.pelvara.common.widget.AttachView;

public class TalkSheetsTest extends AppTestBase {

    /** Screens a test opened; closed after it, so that no push receiver outlives its test. */
    public static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        closeAll();
    }

    public static void closeAll() {
        // Only screens that are not already destroyed go through pause, stop and destroy, so a
        // screen a test closed itself is not torn down twice.
        for (ActivityController<? extends Activity> c : opened) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        // Clearing the list means the next test starts with no screens recorded.
        opened.clear();
        // Running the looper briefly lets teardown callbacks finish before the next test.
        idle(100);
    }

    /** The start screen chatting with a new partner (a stale waiter pairing with the partner is skipped). */
    public static ChattingActivity chatting(Partner partner) throws Exception {
        // The screen is recorded before any backend call that may throw, so it is still closed
        // when this helper fails.
        ActivityController<ChattingActivity> c = Robolectric.buildActivity(ChattingActivity.class).setup();
        opened.add(c);
        // The partner posts connect again for as long as doing so produces pushes. A push means it
        // paired with a waiter left over from before. A connect that yields no push leaves the
        // partner itself waiting.
        do partner.call("POST", "chat/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}");
        while (!backend.takePushes().isEmpty());
        // The app connects as a man open to anyone and pairs with the waiting female partner.
        // `blockingAwait` returns only after the backend has answered, so the pairing push can be
        // delivered next.
        ApiProvider.getApiService().connect(new ConnectForm("MALE", "UNKNOWN")).blockingAwait();
        deliverPushes(MY_TOKEN);
        idle(200);
        return c.get();
    }

    static void grant(String... permissions) {
        // Robolectric's shadow application records these permissions as granted for later
        // permission checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** A verified store purchase of 100 points. */
    public static void buyPoints() {
        // `nanoTime` gives a fresh token on each call. The token is issued on the backend before
        // it is verified.
        String token = "tok-" + System.nanoTime();
        backend.issuePurchase(token);
        // `blockingAwait` finishes the verification before returning, so the next sheet reads the
        // new balance, which the tests expect to be "100".
        ApiProvider.getApiService().verifyPurchase(new PurchaseRequest("order-1", "kr.pelvara.common", "point_100",
                0L, token, 1, null, false, false, "{}", "sig",
                Collections.singletonList("point_100"))).blockingAwait();
    }

    /** Attach panel → call button → the call type at index (0 face talk, 1 voice talk). */
    static void pickCallType(ChattingActivity a, int index) {
        AttachView attach = a.findViewById(R.id.attachView);
        attach.setMinScreenHeight(1000);
        attach.findViewById(R.id.selectCallTypeButton).performClick();
        idle(100);
        Fragment list = a.getSupportFragmentManager().findFragmentByTag("CallTypeSelectDialog");
        // When no call-type list is showing, the helper returns without picking, and the caller
        // checks what appeared instead.
        if (list == null) return;
        ListView lv = list.getView().findViewById(R.id.list_view);
        // `performItemClick` needs a row view, so one is built from the adapter for that position;
        // the position and the id are both the index.
        lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
        idle(500);
    }

    static View sheet(ChattingActivity a, String tag) {
        // The fragment can be found before its view exists, so the wait goes on until both are
        // present.
        until(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null
                && a.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static Intent startedCall(ChattingActivity a) {
        Intent[] started = new Intent[1];
        // `getNextStartedActivity` takes the intent off the queue, so it is saved inside the
        // lambda, or it would be lost.
        until(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The partner invites into a call room; the push becomes a row, whose tap opens the sheet in join mode. */
    static void tapInvitation(ChattingActivity a, Partner partner, String path, String room, int rowTextId) throws Exception {
        // The recipient token and the room name are spliced into the JSON without escaping, so
        // neither may contain quotes or backslashes.
        partner.call("POST", path, "{\"token\":\"" + MY_TOKEN + "\",\"content\":\"" + room + "\"}");
        deliverPushes(MY_TOKEN);
        idle(200);
        ListView list = a.findViewById(R.id.messages);
        int last = list.getAdapter().getCount() - 1;
        // The newest row must be the invitation for this room before it is tapped.
        assertEquals(room, ((Message) list.getAdapter().getItem(last)).getRoomName());
        // A fresh row view is built for the last position, and clicking its text view with
        // `rowTextId` opens the sheet.
        list.getAdapter().getView(last, null, list).findViewById(rowTextId).performClick();
        idle(200);
    }

    @Test
    public void faceTalkFromAttachPanel() throws Exception {
        // `nanoTime` keeps the partner's key unique on the backend, which all tests share.
        Partner partner = new Partner("face-" + System.nanoTime());
        ChattingActivity a = chatting(partner);
        pickCallType(a, 0);
        // Without camera and microphone permissions, the permission dialog appears and the call
        // sheet does not.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("permissionRequestDialog"));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("twilioFacetalkDescriptionDialog"));

        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        pickCallType(a, 0);
        View poor = sheet(a, "twilioFacetalkDescriptionDialog");
        // At zero points, the sheet shows a balance of 0 and a price taken from the backend. It
        // also shows the warning and keeps start disabled.
        assertEquals("0", text(poor, R.id.tv_point));
        assertTrue(text(poor, R.id.tv_facetalk_description).contains(String.valueOf(BackendServer.FACE_TALK_PRICE)));
        assertEquals(View.VISIBLE, poor.findViewById(R.id.tv_not_enough_point).getVisibility());
        assertFalse(poor.findViewById(R.id.btn_start).isEnabled());
        poor.findViewById(R.id.btn_cancel).performClick();
        idle(200);

        buyPoints();
        pickCallType(a, 0);
        View s = sheet(a, "twilioFacetalkDescriptionDialog");
        assertEquals("100", text(s, R.id.tv_point));
        assertEquals(View.GONE, s.findViewById(R.id.tv_not_enough_point).getVisibility());
        // The video switch starts on, and this click turns it off, as the `video.enabled` false
        // check below confirms.
        s.findViewById(R.id.switch_video).performClick();
        // Draining pushes here means the later wait sees only pushes made by starting the call.
        backend.takePushes();
        s.findViewById(R.id.btn_start).performClick();

        Intent call = startedCall(a);
        assertEquals(TwilioVideoActivity.class.getName(), call.getComponent().getClassName());
        String room = call.getStringExtra("twilio.room.name");
        assertTrue(room.startsWith("face-"));
        // The access token ends with a dash and the room name, which ties the token to this room.
        assertTrue(call.getStringExtra("twilio.access.token").endsWith("-" + room));
        assertFalse(call.getBooleanExtra("twilio.video.enabled", true));
        assertTrue(call.getBooleanExtra("twilio.audio.enabled", false));
        ListView list = a.findViewById(R.id.messages);
        Message invitation = (Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals(Message.MessageType.ME_FACE_TALK, invitation.getType());
        assertEquals(room, invitation.getRoomName());
        // Each poll drains the pushes, and the wait ends once a drained batch includes the
        // partner's invitation for this room.
        until(() -> backend.takePushes().stream().anyMatch(p -> p.token.equals(partner.token)
                && "FACETALK_MESSAGE".equals(p.data.get("type")) && room.equals(p.data.get("roomName"))));
        // Starting the call deducted the face-talk price from the 100 points bought.
        assertEquals(100 - BackendServer.FACE_TALK_PRICE, ApiProvider.getApiService().getMyInfo().blockingFirst().getPoint());
    }

    @Test
    public void joinFaceTalkFromInvitationRow() throws Exception {
        Partner partner = new Partner("face-join-" + System.nanoTime());
        ChattingActivity a = chatting(partner);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        tapInvitation(a, partner, "chat/face-talk", "face-room-7", R.id.textViewFaceTalkOther);

        View s = sheet(a, "twilioFacetalkDescriptionDialog");
        // Joining needs no points, so the point row is hidden and the description is the fixed
        // join text.
        assertEquals(View.GONE, s.findViewById(R.id.layout_point).getVisibility());
        assertEquals(a.getString(R.string.facetalk_description_1), text(s, R.id.tv_facetalk_description));
        s.findViewById(R.id.btn_start).performClick();

        Intent call = startedCall(a);
        assertEquals(TwilioVideoActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("face-room-7", call.getStringExtra("twilio.room.name"));
        assertTrue(call.getStringExtra("twilio.access.token").endsWith("-face-room-7"));
        // When joining, the call starts with video on.
        assertTrue(call.getBooleanExtra("twilio.video.enabled", false));
    }

    @Test
    public void voiceTalkStartAndJoin() throws Exception {
        PaymentActivityTest.subscribe(); // premium pays for calls too
        BillingClient.resetForTest();
        Partner partner = new Partner("voice-" + System.nanoTime());
        ChattingActivity a = chatting(partner);
        grant(Manifest.permission.RECORD_AUDIO);
        pickCallType(a, 1);
        View poor = sheet(a, "twilioVoiceTalkDescriptionDialog");
        // Even after the subscription made at the top, start stays disabled at zero points.
        assertFalse(poor.findViewById(R.id.btn_start).isEnabled());
        poor.findViewById(R.id.btn_cancel).performClick();
        idle(200);

        buyPoints();
        pickCallType(a, 1);
        View s = sheet(a, "twilioVoiceTalkDescriptionDialog");
        assertEquals("100", text(s, R.id.tv_point));
        // The start sheet's description carries the backend's voice-talk price.
        assertTrue(text(s, R.id.tv_voicetalk_description).contains(String.valueOf(BackendServer.VOICE_TALK_PRICE)));
        s.findViewById(R.id.btn_start).performClick();
        Intent call = startedCall(a);
        assertEquals(TwilioVoiceActivity.class.getName(), call.getComponent().getClassName());
        String room = call.getStringExtra("twilio.room.name");
        assertTrue(room.startsWith("voice-"));
        assertTrue(call.getStringExtra("twilio.access.token").endsWith("-" + room));
        ListView list = a.findViewById(R.id.messages);
        Message invitation = (Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals(Message.MessageType.ME_VOICE_TALK, invitation.getType());
        assertEquals(room, invitation.getRoomName());
        // The voice-talk price came off the 100 points bought.
        assertEquals(100 - BackendServer.VOICE_TALK_PRICE, ApiProvider.getApiService().getMyInfo().blockingFirst().getPoint());

        // The same chat is reused, and an invitation from the partner now opens the join sheet.
        tapInvitation(a, partner, "chat/voice-talk", "voice-room-9", R.id.textViewVoiceTalkOther);
        // The join sheet's tag has a lowercase "t" in "talk", unlike the start sheet's tag, and
        // tag lookup matches the exact string.
        View join = sheet(a, "twilioVoicetalkDescriptionDialog");
        assertEquals(View.GONE, join.findViewById(R.id.layout_point).getVisibility());
        join.findViewById(R.id.btn_start).performClick();
        Intent joined = startedCall(a);
        assertEquals(TwilioVoiceActivity.class.getName(), joined.getComponent().getClassName());
        assertEquals("voice-room-9", joined.getStringExtra("twilio.room.name"));
    }
}
