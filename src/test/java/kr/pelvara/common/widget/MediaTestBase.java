package kr.pelvara.common.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import app.util.ApiProvider;
import backend.BackendServer;
import java.io.*;
import java.util.*;
import kr.pelvara.common.*;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.http.ConnectForm;
import kr.pelvara.common.room.*;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A chat screen chatting with a partner, its attach panel open, and the camera's and cropper's parts. */
public abstract class MediaTestBase extends AppTestBase {
    protected ActivityController<? extends Activity> screen;
    protected Activity a;
    protected Partner partner;

    /**
     * CacheFiles keeps the cache folder of the first test run in this JVM (a device has only one), while each
     * Robolectric test gets a new one: the FileProvider is pointed at the folder CacheFiles uses.
     */
    @Before
    public void sameCacheFolder() throws ReflectiveOperationException {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        File dir = app.util.CacheFiles.createTempImageFile().getParentFile().getParentFile();
        androidx.core.content.FileProvider.getUriForFile(new android.content.ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getCacheDir() {
                return dir;
            }
        }, "kr.pelvara.common.fileprovider", new File(dir, "media"));
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
        idle(100);
    }

    /** The partner waits in the matching queue, then this app joins it. */
    private void pair() throws IOException {
        partner = new Partner("media-" + UUID.randomUUID());
        do partner.call("POST", "chat/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}");
        while (!backend.takePushes().isEmpty());
        ApiProvider.getApiService().connect(new ConnectForm("MALE", "UNKNOWN")).blockingAwait();
    }

    protected void openChat() throws IOException {
        open(Robolectric.buildActivity(ChattingActivity.class));
        pair();
        deliverPushes(MY_TOKEN);
    }

    /** A room this app opened with the partner. */
    protected void openRoom() throws IOException {
        pair();
        long partnerId = Long.parseLong(pushTo(MY_TOKEN, "CONNECT").get("userId"));
        long roomId = ApiProvider.getApiService().joinRoom(partnerId).blockingFirst();
        RoomDto dto = new RoomDto(roomId, partnerId, "her", null, Gender.FEMALE, partner.token, "android", true, true);
        open(Robolectric.buildActivity(RoomActivity.class, new Intent().putExtra(RoomDto.KEY, dto)));
    }

    private void open(ActivityController<? extends Activity> controller) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        a = (screen = controller.setup()).get();
        // The soft keyboard's resize reports the input bar's bottom edge, which sizes the panel.
        ((AttachView) a.findViewById(R.id.attachView)).setMinScreenHeight(100);
        tap(R.id.plusButton);
    }

    protected void tap(int id) {
        a.findViewById(id).performClick();
        idle(100);
    }

    protected Message last() {
        ListView list = a.findViewById(R.id.messages);
        return (Message) list.getItemAtPosition(list.getCount() - 1 - list.getFooterViewsCount());
    }

    protected static Map<String, String> pushTo(String token, String type) {
        Map<String, String> found = null;
        for (BackendServer.Push push : backend.takePushes()) {
            if (push.token.equals(token) && type.equals(push.data.get("type"))) found = push.data;
        }
        return found;
    }

    /** Waits until the message is sent; answers the partner's push for it. */
    protected Map<String, String> delivered(Message m, String type) {
        until(m::isSent);
        return pushTo(partner.token, type);
    }

    protected static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(100);
    }

    protected Intent started(int requestCode) {
        assertEquals(requestCode, shadowOf(a).peekNextStartedActivityForResult().requestCode);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** The camera writes the picture to the uri it was handed and answers OK. */
    protected void camera(int requestCode, byte[] content) throws IOException {
        Intent intent = started(requestCode);
        try (OutputStream out = a.getContentResolver().openOutputStream(intent.getParcelableExtra("output"))) {
            out.write(content);
        }
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
        idle(100);
    }

    /** OK on the cropper stand-in's screen, whose result goes back to the chat screen. */
    protected void crop() {
        Intent intent = started(203);
        Activity cropper = Robolectric.buildActivity(com.canhub.cropper.CropImageActivity.class, intent).setup().get();
        ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        shadowOf(a).receiveResult(intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle(100);
    }

    protected static byte[] image(String format, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, 1), format, out);
        return out.toByteArray();
    }
}
