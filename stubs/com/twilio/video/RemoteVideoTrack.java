// Stand-in for Twilio Video's RemoteVideoTrack (not served; Twilio's WebRTC core is native code):
// no frames arrive, the sinks are only kept.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteVideoTrack {

    private final List<VideoView> sinks = new ArrayList<>();

    public void addSink(VideoView videoSink) {
        sinks.add(videoSink);
    }
}
