package kr.pelvara.common.widget;

import static android.content.DialogInterface.*;
import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import app.util.Prefs;
import java.io.*;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import kr.pelvara.common.*;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.photo.MediaPickActivity;
import model.ChatEntity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class AttachViewTest extends MediaTestBase {

    @Test
    public void cameraPhotoAndVideoWithTheirSizesAndOneTimePhotoAreSent() throws IOException {
        openRoom();
        tap(R.id.takePhotoButton);
        camera(2, image("jpg", 64, 48));
        int rows = ((ListView) a.findViewById(R.id.messages)).getCount();
        shadowOf(a).receiveResult(started(203), Activity.RESULT_CANCELED, null);
        assertEquals(rows, ((ListView) a.findViewById(R.id.messages)).getCount());
        tap(R.id.takePhotoButton);
        camera(2, image("jpg", 64, 48));
        crop();
        assertEquals(MessageType.ME_IMAGE, last().getType());
        assertEquals(64, last().getMedia().getWidth());
        assertEquals("48", delivered(last(), "IMAGE_MESSAGE").get("height"));

        tap(R.id.takeVideoButton);
        DataSource recorded = DataSource.toDataSource(app.util.CacheFiles.getFirstVideoFile().getPath());
        ShadowMediaMetadataRetriever.addMetadata(recorded, METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(recorded, METADATA_KEY_VIDEO_HEIGHT, "240");
        camera(3, new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        answer(BUTTON_POSITIVE);
        assertEquals(MessageType.ME_VIDEO, last().getType());
        Map<String, String> video = delivered(last(), "VIDEO_MESSAGE");
        assertTrue(video.get("url") != null && video.get("thumbnailUrl") != null);
        assertEquals("320x240", video.get("width") + "x" + video.get("height"));

        tap(R.id.openCameraButton);
        answer(BUTTON_POSITIVE);
        camera(4, image("jpg", 40, 30));
        crop();
        assertEquals(MessageType.ME_IMAGE_TIME_OUT, last().getType());
        assertEquals("10000", delivered(last(), "IMAGE_TIMEOUT_MESSAGE").get("timeout"));
    }

    @Test
    public void uploadsSendGifsAsTheyAreResizeOthersAndMarkFailures() throws IOException {
        openChat();
        byte[] gif = image("gif", 30, 20);
        pick("a.gif", gif, "image/gif");
        assertArrayEquals(gif, download(delivered(last(), "IMAGE_MESSAGE").get("url")));

        // Over 1 MB: a PNG with padding after its end.
        pick("big.png", Arrays.copyOf(image("png", 800, 600), 1_200_000), "image/png");
        assertTrue(download(delivered(last(), "IMAGE_MESSAGE").get("url")).length < 1024 * 1024);

        backend.failNext(500, "down");
        pick("b.gif", gif, "image/gif");
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        answer(BUTTON_NEGATIVE);
        assertTrue(last().isReject());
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

    /** The gallery button, and the picker's answer for an image file. */
    private void pick(String name, byte[] content, String mimeType) throws IOException {
        File file = new File(a.getCacheDir(), name);
        Files.write(file.toPath(), content);
        tap(R.id.selectVideoListButton);
        ChatEntity entity = new ChatEntity(null, Uri.parse("content://media/external/images/media/7"), null, "1",
                mimeType, null, null, file.getPath(), ChatEntity.Type.IMAGE, file.length(), 30, 20, false);
        shadowOf(a).receiveResult(started(0), Activity.RESULT_OK, new Intent().putExtra(MediaPickActivity.KEY_ENTITY, entity));
        idle(100);
    }

    private static byte[] download(String url) throws IOException {
        return new URL(url).openStream().readAllBytes();
    }
}
