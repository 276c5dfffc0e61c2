package kr.pelvara.common;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.ui.GenderSelectFragment;
import backend.BackendServer;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.fcm.RanchatFcmListenerService;

/** The start screen opened for each test, and a stranger to chat with on the backend. */
public abstract class ChatScreenTestBase extends AppTestBase {
    protected ActivityController<ChattingActivity> screen;
    protected ChattingActivity a;
    protected Partner partner;
    /** This app's user id on the backend, as the partner's CONNECT push names it. */
    protected long myId;

    @Before
    public void openScreen() {
        screen = Robolectric.buildActivity(ChattingActivity.class).setup();
        a = screen.get();
        idle(200);
    }

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
        idle(100);
    }

    protected boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Start: the device check opens the gender dialog. */
    protected View genderDialog() {
        a.findViewById(R.id.connectButton).performClick();
        idle(300);
        GenderSelectFragment f = (GenderSelectFragment) a.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog");
        return f.requireView();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(100);
    }

    /** A partner waits on the backend; this screen joins as a man open to anyone; the CONNECT push arrives. */
    protected void chat() throws IOException {
        partner = new Partner("stranger-" + UUID.randomUUID());
        do partner.call("POST", "chat/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}");
        while (!backend.takePushes().isEmpty());
        View d = genderDialog();
        click(d, R.id.user_gender_male_radio);
        click(d, R.id.partner_gender_any_radio);
        click(d, R.id.confirm_button);
        until(() -> shown(R.id.waitingLayout));
        for (BackendServer.Push push : backend.takePushes()) {
            if (push.token.equals(MY_TOKEN)) receive(push.data);
            else if ("CONNECT".equals(push.data.get("type"))) myId = Long.parseLong(push.data.get("userId"));
        }
        idle(100);
    }

    /** Hands one push to the app's FCM service, as Firebase would. */
    protected static void receive(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) bundle.putString(e.getKey(), e.getValue());
        Robolectric.buildService(RanchatFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        idle(50);
    }

    protected List<Message> rows() {
        ListView list = a.findViewById(R.id.messages);
        List<Message> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Message) rows.add((Message) item);
        }
        return rows;
    }

    protected Message last() {
        List<Message> rows = rows();
        return rows.get(rows.size() - 1);
    }

    /** The data of the last push of this type recorded for the token. */
    protected static Map<String, String> pushTo(String token, String type) {
        Map<String, String> found = null;
        for (BackendServer.Push push : backend.takePushes()) {
            if (push.token.equals(token) && type.equals(push.data.get("type"))) found = push.data;
        }
        return found;
    }
}
