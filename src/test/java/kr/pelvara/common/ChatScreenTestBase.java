/*
 * Gives each test a freshly created chatting screen, torn down afterwards, plus helpers that pair
 * it with a stranger on the backend and feed pushes to the app. `chat` does the pairing. The
 * partner first waits as a woman, then this screen joins through the gender dialog, and then the
 * pairing pushes are delivered. `partner` stays null until `chat` runs, so `partnerSays` needs
 * `chat` first. The other helpers read the message list and find pushes.
 */
package kr.pelvara.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.*;

import backend.BackendServer;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.fcm.RanchatFcmListenerService;

/** The start screen, open for each test, and a stranger on the backend. */
public abstract class ChatScreenTestBase extends AppTestBase {
    protected ActivityController<ChattingActivity> screen;
    protected ChattingActivity a;
    protected Partner partner;
    /**
     * This is the JSON body the partner posts to wait as a woman with no gender preference.
     */
    protected static final String WOMAN = "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}";

    @Before
    public void openScreen() {
        screen = Robolectric.buildActivity(ChattingActivity.class).setup();
        a = screen.get();
    }

    @After
    public void closeScreen() {
        // The per-test screen goes through the rest of its lifecycle, and the looper then runs so
        // teardown callbacks finish.
        screen.pause().stop().destroy();
        idle(100);
    }

    protected boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected View genderDialog() {
        a.findViewById(R.id.connectButton).performClick();
        idle(300);
        // `requireView` throws if the dialog is not showing or has no view yet.
        return a.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog").requireView();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(100);
    }

    protected void join() {
        View d = genderDialog();
        click(d, R.id.user_gender_male_radio);
        click(d, R.id.partner_gender_any_radio);
        click(d, R.id.confirm_button);
        // A visible waiting layout shows that the join went through.
        until(() -> shown(R.id.waitingLayout));
    }

    /** A woman waits on the backend, this screen joins as a man open to anyone, the CONNECT push arrives. */
    protected void chat() throws IOException {
        partner = new Partner("stranger-" + UUID.randomUUID());
        // Connecting repeats while it produces pushes, which skips pairings with waiters left over
        // from before, until the partner itself is waiting.
        do partner.call("POST", "chat/connect", WOMAN);
        while (!backend.takePushes().isEmpty());
        join();
        deliverPushes(MY_TOKEN);
        idle(100);
    }

    protected void partnerSays(String text) throws IOException {
        // The text is spliced into the JSON without escaping, so it must not contain quotes or
        // backslashes.
        partner.call("POST", "chat/message", "{\"to\":\"" + MY_TOKEN + "\",\"content\":\"" + text + "\"}");
        deliverPushes(MY_TOKEN);
        idle(100);
    }

    /** Hands a push made by the test to the app's FCM service. */
    protected static void receive(Map<String, String> data) {
        Bundle bundle = new Bundle();
        // Each entry becomes a string extra in the bundle the FCM service reads.
        data.forEach(bundle::putString);
        Robolectric.buildService(RanchatFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        idle(100);
    }

    protected List<Message> rows() {
        Adapter list = ((ListView) a.findViewById(R.id.messages)).getAdapter();
        List<Message> rows = new ArrayList<>();
        // List items that are not Message objects are skipped.
        for (int i = 0; i < list.getCount(); i++) if (list.getItem(i) instanceof Message) rows.add((Message) list.getItem(i));
        return rows;
    }

    protected Message last() {
        // With no rows, this throws IndexOutOfBoundsException.
        return rows().get(rows().size() - 1);
    }

    protected static Map<String, String> pushTo(String token, String type) {
        Map<String, String> found = null;
        // All pushes are drained. Of the matching ones, the last wins and the rest are discarded,
        // and the result is null when none match.
        for (BackendServer.Push push : backend.takePushes()) {
            if (push.token.equals(token) && type.equals(push.data.get("type"))) found = push.data;
        }
        return found;
    }
}
