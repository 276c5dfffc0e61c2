package kr.pelvara.common.photo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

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

public class PhotoViewActivityTest extends RowTestBase {

    @Test
    public void tappingAnImageRowShowsThePhotoInTheViewer() throws IOException {
        View theirs = partnerSends("chat/image", "image", png(100, 80), "width", "100", "height", "80");
        File file = new File(activity.getCacheDir(), "mine.png");
        Files.write(file.toPath(), png(60, 40));
        View mine = add(message(Message.MessageType.ME_IMAGE, null, media(file.toURI().toString(), 60, 40), null));
        for (View image : new View[]{theirs.findViewById(R.id.imageViewMessageOther), mine.findViewById(R.id.imageViewMessageMe)}) {
            image.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            ImageView photo = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get().findViewById(R.id.imageView);
            until(() -> photo.getDrawable() != null);
        }
    }

    @Test
    public void aOneTimeImageOpensOnceAndItsCountdownClosesTheViewer() throws IOException {
        View theirs = partnerSends("chat/image-timeout", "image", png(100, 80), "width", "100", "height", "80", "timeout", "1000")
                .findViewById(R.id.imageViewMessageOtherTimeout);
        Message message = message(Message.MessageType.ME_IMAGE_TIME_OUT, null, media("file:///x/mine.png", 60, 40), null);
        message.setTimeout(1000L);
        View mine = add(message).findViewById(R.id.imageViewMessageTimeoutMe);
        for (View image : new View[]{theirs, mine}) {
            image.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(1000L, intent.getLongExtra(PhotoViewActivity.getTimeoutKey(), -1));
            if (image == theirs) {
                ActivityController<PhotoViewActivity> viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup();
                until(() -> shows(viewer.get().findViewById(R.id.countdown), "1 s"));
                until(() -> viewer.get().isFinishing());
            }
            ShadowToast.reset();
            image.performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("This image has already been opened", ShadowToast.getTextOfLatestToast());
        }
    }
}
