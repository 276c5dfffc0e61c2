package kr.pelvara.common.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.chat.viewholder.RowTestBase;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import model.ChatEntity;

public class PhotoViewActivityTest extends RowTestBase {

    @Test
    public void tappingAnImageRowShowsThePhotoInTheViewer() throws IOException {
        View theirs = partnerSends("chat/image", "image", png(100, 80), "width", "100", "height", "80");
        File file = new File(activity.getCacheDir(), "mine.png");
        Files.write(file.toPath(), png(60, 40));
        View mine = add(message(Message.MessageType.ME_IMAGE, null, new ChatEntity(null, Uri.fromFile(file), null,
                null, null, null, null, null, ChatEntity.Type.IMAGE, null, 60, 40, false), null));
        for (View image : new View[]{theirs.findViewById(R.id.imageViewMessageOther), mine.findViewById(R.id.imageViewMessageMe)}) {
            image.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(PhotoViewActivity.class.getName(), intent.getComponent().getClassName());
            PhotoView photo = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get().findViewById(R.id.imageView);
            until(() -> photo.getDrawable() != null);
        }
    }

    @Test
    public void aOneTimeImageOpensOnceAndItsCountdownClosesTheViewer() throws IOException {
        View theirs = partnerSends("chat/image-timeout", "image", png(100, 80), "width", "100", "height", "80", "timeout", "1000");
        View image = theirs.findViewById(R.id.imageViewMessageOtherTimeout);
        image.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(1000L, intent.getLongExtra(PhotoViewActivity.getTimeoutKey(), -1));
        ActivityController<PhotoViewActivity> viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup();
        TextView countdown = viewer.get().findViewById(R.id.countdown);
        until(() -> "1 s".equals(countdown.getText().toString()));
        assertEquals(View.VISIBLE, countdown.getVisibility());
        until(() -> viewer.get().isFinishing());

        image.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("This image has already been opened", ShadowToast.getTextOfLatestToast());

        // The own one-time image opens once too.
        Message mine = message(Message.MessageType.ME_IMAGE_TIME_OUT, null, media("file:///x/mine.png", 60, 40), null);
        mine.setTimeout(1000L);
        View myImage = add(mine).findViewById(R.id.imageViewMessageTimeoutMe);
        myImage.performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);
        ShadowToast.reset();
        myImage.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("This image has already been opened", ShadowToast.getTextOfLatestToast());
    }
}
