/*
 * Feeds push payloads to the chat screen and checks what they turn into: list rows, EventBus
 * events, a stored and registered token, and toasts. Payloads go in either directly with receive()
 * or through the backend with deliverPushes().
 */
package kr.pelvara.common.fcm;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.*;

import app.common.ChatUser;
import app.util.ApiProvider;
import app.util.Prefs;
import bus.EventBus;
import event.RoomAllowedEvent;
import event.RoomChangedEvent;
import io.reactivex.rxjava3.disposables.Disposable;
import kr.pelvara.common.ChatScreenTestBase;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;

public class PushHandlingTest extends ChatScreenTestBase {

    @Test
    public void unknownTypesShowAnUnknownRowAndUninstallIsDropped() {
        // A GIFT type and a missing type each give one UNKNOWN row, while a payload flagged
        // uninstall adds nothing even with a MESSAGE type, which makes two rows in all.
        receive(Map.of("type", "GIFT", "fromToken", "token-x"));
        receive(Map.of("content", "no type"));
        receive(Map.of("uninstall", "true", "type", "MESSAGE", "content", "gone"));
        assertEquals(2, rows().size());
        assertEquals(Message.MessageType.UNKNOWN, last().getType());
    }

    @Test
    public void roomAllowPostsTheAllowedAndRoomListEvents() throws IOException {
        chat();
        long roomId = ApiProvider.getApiService().joinRoom(ChatUser.getUserId()).blockingFirst();
        List<Object> events = new ArrayList<>();
        // Both subscriptions collect into one list so that the order can be checked:
        // RoomAllowedEvent carrying the room id comes first, RoomChangedEvent second. Disposing
        // before the asserts stops any later events from being added.
        Disposable allowed = EventBus.getInstance().observe(RoomAllowedEvent.class).subscribe(events::add);
        Disposable changed = EventBus.getInstance().observe(RoomChangedEvent.class).subscribe(events::add);
        partner.call("POST", "rooms/" + roomId + "/allow", null);
        deliverPushes(MY_TOKEN);
        allowed.dispose();
        changed.dispose();
        assertEquals(roomId, (long) ((RoomAllowedEvent) events.get(0)).getId());
        assertTrue(events.get(1) instanceof RoomChangedEvent);
    }

    @Test
    public void aNewTokenIsSavedAndRegisteredWithTheBackend() throws IOException {
        join();
        // The new token is saved to fcm.token. Once the registration call has settled, a connect
        // by a fresh partner pushes CONNECT to that token, which shows the backend now holds it.
        Robolectric.buildService(RanchatFcmListenerService.class).create().get().onNewToken("token-fresh");
        assertEquals("token-fresh", Prefs.getString("fcm.token", null));
        idle(1500); // the registration is the only call since
        new Partner("fresh-" + UUID.randomUUID()).call("POST", "chat/connect", WOMAN);
        assertNotNull(pushTo("token-fresh", "CONNECT"));
    }

    @Test
    public void partnerTextToastsWithThePrefixOnlyInTheForeground() throws IOException {
        // In the foreground a partner's text toasts with the notificationPrefix. Once the screen
        // is stopped it shows no toast but still adds a row, making four: two from chat() and one
        // per message.
        chat();
        partnerSays("hi");
        assertEquals(a.getString(R.string.notificationPrefix) + ": hi", ShadowToast.getTextOfLatestToast());

        screen.pause().stop();
        ShadowToast.reset();
        partnerSays("hi");
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(4, rows().size());
        screen.restart().resume();
    }
}
