/*
 * Checks the photo viewer opened from chat image rows. A tap on either side's image starts the
 * viewer with an intent from which it loads the photo. A one-time image counts down, closes the
 * viewer and cannot be opened again, and destroying the viewer must leave no new timer thread
 * behind.
 */
package kr.pelvara.common.photo;

import static kr.pelvara.common.chatting.Message.MessageType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import app.chat.viewholder.RowTestBase;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;

public class PhotoViewActivityTest extends RowTestBase {

    @Test
    public void tappingAnImageRowShowsThePhotoInTheViewer() throws Exception {
        // The partner's row passes the photo as a Uri, the own row as a String.
        Object[][] rows = {{OTHER_IMAGE, R.id.imageViewMessageOther}, {ME_IMAGE, R.id.imageViewMessageMe}};
        for (Object[] each : rows) {
            add(message((Message.MessageType) each[0], null, media(png("p.png", 60, 40), 60, 40), null))
                    .findViewById((int) each[1]).performClick();
            // The row started the viewer; its intent is taken here and used to build the viewer.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            ImageView photo = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get().findViewById(R.id.imageView);
            // The image loads asynchronously, so the test waits for the drawable.
            until(() -> photo.getDrawable() != null);
        }
    }

    @Test
    public void aOneTimeImageOpensOnceAndItsCountdownClosesTheViewer() throws Exception {
        Object[][] rows = {{OTHER_IMAGE_TIME_OUT, R.id.imageViewMessageOtherTimeout}, {ME_IMAGE_TIME_OUT, R.id.imageViewMessageTimeoutMe}};
        for (Object[] each : rows) {
            Message message = message((Message.MessageType) each[0], null, media(png("t.png", 60, 40), 60, 40), null);
            // A one-second timeout, which the countdown shows as "1 s".
            message.setTimeout(1000L);
            View image = add(message).findViewById((int) each[1]);
            image.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
            until(() -> shows(viewer.findViewById(R.id.countdown), "1 s"));
            // When the countdown runs out the viewer finishes itself.
            until(viewer::isFinishing);

            image.performClick();
            // A second tap starts nothing.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("This image has already been opened", ShadowToast.getTextOfLatestToast());
            // Cleared so that the next row's check cannot pass on this toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void closingTheViewerEndsItsTimerThread() throws Exception {
        // Threads alive before the viewer opens; only threads started after this are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        add(message(OTHER_IMAGE, null, media(png("c.png", 60, 40), 60, 40), null)).findViewById(R.id.imageViewMessageOther).performClick();
        Robolectric.buildActivity(PhotoViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().pause().stop().destroy();
        // java.util.Timer names its threads Timer-N by default, so no new thread of that kind may
        // outlive the destroyed viewer.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
    }
}
