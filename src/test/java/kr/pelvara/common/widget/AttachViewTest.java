package kr.pelvara.common.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import app.util.Prefs;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.photo.MediaPickActivity;
import model.ChatEntity;

/** The attach panel's camera, crop, upload and agreement jobs against the backend stand-in. */
public class AttachViewTest extends MediaTestBase {

    @Test
    public void cameraPhotoVideoAndOneTimePhotoAreSent() throws IOException {
        openChat();
        tap(R.id.takePhotoButton);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).peekNextStartedActivity().getAction());
        camera(2, image("jpg", 40, 30));
        crop();
        assertEquals(MessageType.ME_IMAGE, last().getType());
        assertEquals("40", delivered(last(), "IMAGE_MESSAGE").get("width"));

        tap(R.id.takeVideoButton);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(a).peekNextStartedActivity().getAction());
        camera(3, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        confirm();
        assertEquals(MessageType.ME_VIDEO, last().getType());
        Map<String, String> video = delivered(last(), "VIDEO_MESSAGE");
        assertTrue(video.get("url") != null && video.get("thumbnailUrl") != null);

        tap(R.id.openCameraButton);
        confirm();
        camera(4, image("jpg", 40, 30));
        crop();
        assertEquals(MessageType.ME_IMAGE_TIME_OUT, last().getType());
        assertEquals("10000", delivered(last(), "IMAGE_TIMEOUT_MESSAGE").get("timeout"));
    }

    @Test
    public void theRoomSendsTheCroppedImageWithItsSizeAndNothingWhenCancelled() throws IOException {
        openRoom();
        int rows = rowCount();
        tap(R.id.takePhotoButton);
        camera(2, image("jpg", 64, 48));
        ShadowActivity.IntentForResult cropping = started(203);
        shadowOf(a).receiveResult(cropping.intent, Activity.RESULT_CANCELED, null);
        assertEquals(rows, rowCount());

        tap(R.id.takePhotoButton);
        camera(2, image("jpg", 64, 48));
        crop();
        Message sent = last();
        assertEquals(MessageType.ME_IMAGE, sent.getType());
        assertEquals(64, sent.getEntity().getWidth());
        Map<String, String> push = delivered(sent, "IMAGE_MESSAGE");
        assertEquals("48", push.get("height"));
    }

    @Test
    public void uploadsSendGifsAsTheyAreResizeOthersAndMarkFailures() throws IOException {
        openRoom();
        byte[] gif = image("gif", 30, 20);
        pick(file("a.gif", gif), "image/gif", 30, 20);
        assertArrayEquals(gif, download(delivered(last(), "IMAGE_MESSAGE").get("url")));

        BufferedImage noise = new BufferedImage(1200, 1000, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 1200; x++) for (int y = 0; y < 1000; y++) noise.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", out);
        File big = file("big.png", out.toByteArray());
        assertTrue(big.length() > 1024 * 1024);
        pick(big, "image/png", 1200, 1000);
        assertTrue(download(delivered(last(), "IMAGE_MESSAGE").get("url")).length < 1024 * 1024);
        assertTrue(big.length() > 1024 * 1024);

        backend.failNext(500, "down");
        pick(file("b.gif", gif), "image/gif", 30, 20);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(last().isError());
        assertFalse(last().isSent());
    }

    @Test
    public void acceptingTheAgreementHidesTheNoticeForGood() throws IOException {
        openChat();
        assertEquals(View.VISIBLE, a.findViewById(R.id.agreementView).getVisibility());
        tap(R.id.btnAgreement);
        assertEquals(View.GONE, a.findViewById(R.id.agreementView).getVisibility());
        assertTrue(Prefs.getBoolean("agreement.ugc", false));

        AttachView again = Robolectric.buildActivity(ChattingActivity.class).setup().get().findViewById(R.id.attachView);
        again.setMinScreenHeight(100);
        assertEquals(View.GONE, again.findViewById(R.id.agreementView).getVisibility());
    }

    private int rowCount() {
        return ((android.widget.ListView) a.findViewById(R.id.messages)).getAdapter().getCount();
    }

    private File file(String name, byte[] content) throws IOException {
        File file = new File(a.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** The gallery button, and what the picker hands back for an image. */
    private void pick(File file, String mimeType, int width, int height) {
        tap(R.id.selectVideoListButton);
        Intent picker = started(0).intent;
        ChatEntity entity = new ChatEntity(null, Uri.parse("content://media/external/images/media/" + file.getName().length()),
                null, "1", mimeType, null, null, file.getPath(), ChatEntity.Type.IMAGE, file.length(), width, height, false);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(MediaPickActivity.KEY_ENTITY, entity));
        idle(100);
    }

    private static byte[] download(String url) throws IOException {
        return new URL(url).openStream().readAllBytes();
    }
}
