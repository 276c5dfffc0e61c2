package kr.pelvara.common.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;

import app.chat.viewholder.RowTestBase;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;

public class VideoViewActivityTest extends RowTestBase {

    @Test
    public void tappingAVideoRowPlaysTheVideoAtItsUrl() throws IOException {
        View theirs = partnerSends("chat/video", "video", new byte[]{1}, "thumbImage", png(100, 80), "width", "100", "height", "80");
        String theirUrl = last().getMedia().getUrl();
        View mine = add(message(Message.MessageType.ME_VIDEO, null, media("file:///x/mine.mp4", 60, 40), null));
        Object[][] rows = {{theirs.findViewById(R.id.imageViewVideoMessageOther), theirUrl},
                {mine.findViewById(R.id.imageViewThumbnailMessageMe), "file:///x/mine.mp4"}};
        for (Object[] each : rows) {
            ((View) each[0]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            ShadowVideoView player = shadowOf((VideoView) Robolectric.buildActivity(VideoViewActivity.class, intent).setup()
                    .get().findViewById(R.id.video_view));
            assertEquals(each[1], player.getVideoURIString());
            player.getOnPreparedListener().onPrepared(null);
            assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        }
    }
}
