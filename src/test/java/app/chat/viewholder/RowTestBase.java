/*
 * Opens the chat screen before each row test and pairs it with a fresh partner on the backend,
 * keeping the partner's user id. Subclasses then add messages through the screen and render rows
 * from its adapter, so a row is built the way the list builds it, and search view trees for
 * visible text.
 */
package app.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import app.common.ChatUser;
import app.util.ApiProvider;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.http.ConnectForm;
import model.ChatEntity;

/** The stranger chat screen paired with a partner; rows render through its MessageAdapter. */
public abstract class RowTestBase extends AppTestBase {
    /**
     * Kept so closeChat can take the screen through pause, stop and destroy.
     */
    private ActivityController<ChattingActivity> screen;
    protected ChattingActivity activity;
    protected Partner partner;
    protected long partnerId;

    @Before
    public void openChat() throws IOException {
        screen = Robolectric.buildActivity(ChattingActivity.class).setup();
        activity = screen.get();
        // A random name gives each test its own partner on the backend.
        partner = new Partner("rows-" + UUID.randomUUID());
        // The partner's connect is repeated until a round leaves no pushes behind, and pushes from
        // earlier rounds are dropped.
        do partner.call("POST", "chat/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}");
        while (!backend.takePushes().isEmpty());
        ChatUser.clear(); // as the start button does
        ApiProvider.getApiService().connect(new ConnectForm("UNKNOWN", "UNKNOWN")).blockingAwait();
        // Only the CONNECT push carries the partner's user id; other delivered pushes are ignored
        // here.
        for (Map<String, String> push : deliverPushes(MY_TOKEN)) {
            if ("CONNECT".equals(push.get("type"))) partnerId = Long.parseLong(push.get("userId"));
        }
    }

    @After
    public void closeChat() {
        screen.pause().stop().destroy();
        idle(100);
    }

    protected ListAdapter rows() {
        return activity.<android.widget.ListView>findViewById(R.id.messages).getAdapter();
    }

    protected View row(int position) {
        // Each call renders a new view, with no view to reuse, and the message list as parent.
        return rows().getView(position, null, activity.findViewById(R.id.messages));
    }

    /** Adds the message as the screen adds one, and renders its row. */
    protected View add(Message message) {
        // The new message is the last adapter item, so its row is rendered at count minus one.
        activity.onMessage(message);
        return row(rows().getCount() - 1);
    }

    /** A picture file in the cache, as a file url. */
    protected String png(String name, int width, int height) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.toURI().toString();
    }

    protected static Message message(Message.MessageType type, String text, ChatEntity media, String roomName) {
        return new Message(text, type, media, new Date(), roomName);
    }

    protected static ChatEntity media(String url, int width, int height) {
        // The url is stored both as a string and as a parsed Uri; every other field is null except
        // the size and the final false.
        return new ChatEntity(url, android.net.Uri.parse(url), null, null, null, null, null, null, null, null, width, height, false);
    }

    /** The visible text view in the tree that shows the text, or null. */
    protected static View shown(View view, String text) {
        // A subtree that is not visible is skipped whole, so text inside a hidden parent never
        // counts; the search is depth-first and stops at the first match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    protected static boolean shows(View view, String text) {
        return shown(view, text) != null;
    }
}
