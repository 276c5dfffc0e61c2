package kr.pelvara.common.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import app.chat.viewholder.RowTestBase;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;

public class VideoViewActivityTest extends RowTestBase {

    @Test
    public void tappingAVideoRowPlaysTheVideoAtItsUrl() {
        String url = "http://media.test/v.mp4";
        add(message(Message.MessageType.OTHER_VIDEO, null, media(url, 60, 40), null))
                .findViewById(R.id.imageViewVideoMessageOther).performClick();
        VideoView video = Robolectric.buildActivity(VideoViewActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get().findViewById(R.id.video_view);
        ShadowVideoView player = shadowOf(video);
        assertEquals(url, player.getVideoURIString());
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }
}
