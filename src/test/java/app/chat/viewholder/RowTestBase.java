package app.chat.viewholder;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import javax.imageio.ImageIO;

import app.util.ApiProvider;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.http.ConnectForm;
import model.ChatEntity;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** A chat screen paired with a partner on the backend; rows are rendered through its MessageAdapter. */
public abstract class RowTestBase extends AppTestBase {
    private ActivityController<ChattingActivity> screen;
    protected ChattingActivity activity;
    protected Partner partner;
    protected long partnerId;

    @Before
    public void openChat() throws IOException {
        screen = Robolectric.buildActivity(ChattingActivity.class).setup();
        activity = screen.get();
        partner = new Partner("rows-" + UUID.randomUUID());
        do partner.call("POST", "chat/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}");
        while (!backend.takePushes().isEmpty());
        ApiProvider.getApiService().connect(new ConnectForm("UNKNOWN", "UNKNOWN")).blockingAwait();
        for (java.util.Map<String, String> push : deliverPushes(MY_TOKEN)) {
            if ("CONNECT".equals(push.get("type"))) partnerId = Long.parseLong(push.get("userId"));
        }
        idle(100);
    }

    /** Closes the screen, so that its push receiver goes too. */
    @After
    public void closeChat() {
        screen.pause().stop().destroy();
        idle(100);
    }

    /** The chat list of the screen. */
    protected ListView list() {
        return activity.findViewById(R.id.messages);
    }

    /** Renders the row at the position of the screen's list. */
    protected View row(int position) {
        ListView list = list();
        return list.getAdapter().getView(position, null, list);
    }

    /** Adds the message as the screen adds a new one, and renders its row. */
    protected View add(Message message) {
        activity.onMessage(message);
        return row(list().getAdapter().getCount() - 1);
    }

    /** The partner sends a media message (a multipart POST of texts and byte[] files); the push reaches the screen. */
    protected View partnerSends(String path, Object... parts) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", MY_TOKEN);
        for (int i = 0; i < parts.length; i += 2) {
            if (parts[i + 1] instanceof byte[]) {
                body.addFormDataPart((String) parts[i], "file", RequestBody.create((byte[]) parts[i + 1], MediaType.get("application/octet-stream")));
            } else {
                body.addFormDataPart((String) parts[i], (String) parts[i + 1]);
            }
        }
        Request request = new Request.Builder().url(backend.url() + path).post(body.build())
                .header("USER-UNIQUE-KEY", partner.key).header("USER-TOKEN", partner.token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException(response.code() + " " + response.body().string());
        }
        deliverPushes(MY_TOKEN);
        return row(list().getAdapter().getCount() - 1);
    }

    /** The message of the newest row. */
    protected Message last() {
        return (Message) list().getAdapter().getItem(list().getAdapter().getCount() - 1);
    }

    protected static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    protected static Message message(Message.MessageType type, String text, ChatEntity media, String roomName) {
        return new Message(text, type, media, new Date(), roomName);
    }

    protected static ChatEntity media(String url, int width, int height) {
        return new ChatEntity(url, null, null, null, null, null, null, null, null, null, width, height, false);
    }
}
