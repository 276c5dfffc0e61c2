package kr.pelvara.common.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.canhub.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import app.util.ApiProvider;
import backend.BackendServer;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.Gender;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.http.ConnectForm;
import kr.pelvara.common.room.RoomActivity;
import kr.pelvara.common.room.RoomDto;

/** A chat screen (stranger chat or room) with a partner on the backend stand-in, and the media helpers. */
public abstract class MediaTestBase extends AppTestBase {
    protected ActivityController<? extends Activity> screen;
    protected Activity a;
    protected Partner partner;

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
        idle(100);
    }

    /** A partner waits in the matching queue and this app joins it. */
    private void pair() throws IOException {
        partner = new Partner("media-" + UUID.randomUUID());
        do partner.call("POST", "chat/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}");
        while (!backend.takePushes().isEmpty());
        ApiProvider.getApiService().connect(new ConnectForm("MALE", "UNKNOWN")).blockingAwait();
    }

    /** The stranger chat, chatting with the partner after the CONNECT push. */
    protected void openChat() throws IOException {
        screen = Robolectric.buildActivity(ChattingActivity.class).setup();
        a = screen.get();
        pair();
        deliverPushes(MY_TOKEN);
        openPanel();
    }

    /** A room this app opened with the partner. */
    protected void openRoom() throws IOException {
        pair();
        long partnerId = Long.parseLong(pushTo(MY_TOKEN, "CONNECT").get("userId"));
        long roomId = ApiProvider.getApiService().joinRoom(partnerId).blockingFirst();
        RoomDto dto = new RoomDto(roomId, partnerId, "partner", null, Gender.FEMALE, partner.token, "android", true, true);
        screen = Robolectric.buildActivity(RoomActivity.class, new Intent().putExtra(RoomDto.KEY, dto)).setup();
        a = screen.get();
        openPanel();
    }

    private void openPanel() {
        AttachView attach = a.findViewById(R.id.attachView);
        // The soft keyboard's resize reports the input bar's bottom edge; that sizes the panel.
        attach.setMinScreenHeight(100);
        a.findViewById(R.id.plusButton).performClick();
        idle(100);
    }

    protected void tap(int id) {
        a.findViewById(id).performClick();
        idle(100);
    }

    protected Message last() {
        ListView list = a.findViewById(R.id.messages);
        return (Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1 - list.getFooterViewsCount());
    }

    /** The data of the last push of this type recorded for the token. */
    protected static Map<String, String> pushTo(String token, String type) {
        Map<String, String> found = null;
        for (BackendServer.Push push : backend.takePushes()) {
            if (push.token.equals(token) && type.equals(push.data.get("type"))) found = push.data;
        }
        return found;
    }

    /** Waits until the message is sent and answers what the partner was pushed for it. */
    protected Map<String, String> delivered(Message m, String type) {
        until(m::isSent);
        return pushTo(partner.token, type);
    }

    protected static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    protected ShadowActivity.IntentForResult started(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** The camera's part: writes the picture to the file it was handed and answers OK. */
    protected void camera(int requestCode, byte[] content) throws IOException {
        ShadowActivity.IntentForResult started = started(requestCode);
        try (OutputStream out = a.getContentResolver().openOutputStream(started.intent.getParcelableExtra("output"))) {
            out.write(content);
        }
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle(100);
    }

    /** The crop screen of the cropper stand-in: OK crops and answers the cropped file. */
    protected void crop() {
        ShadowActivity.IntentForResult started = started(203);
        ActivityController<CropImageActivity> cropper = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup();
        android.widget.LinearLayout layout = (android.widget.LinearLayout)
                layout.getChildAt(1).performClick();
        shadowOf(a).receiveResult(started.intent, shadowOf(cropper.get()).getResultCode(), shadowOf(cropper.get()).getResultIntent());
        idle(100);
    }

    protected static byte[] image(String format, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }
}
