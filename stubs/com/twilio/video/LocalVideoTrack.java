// Stand-in for Twilio Video's LocalVideoTrack (not served; Twilio's WebRTC core is native code):
// the camera track's enabled state and sinks; no frames are captured.
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoTrack {

    private final Camera2Capturer capturer;
    private final List<VideoView> sinks = new ArrayList<>();
    private boolean enabled;

    private LocalVideoTrack(boolean enabled, Camera2Capturer capturer) {
        this.enabled = enabled;
        this.capturer = capturer;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, Camera2Capturer videoCapturer) {
        return new LocalVideoTrack(enabled, videoCapturer);
    }

    public void addSink(VideoView videoSink) {
        sinks.add(videoSink);
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    /** A released track is off for good and feeds no sink. */
    public void release() {
        enabled = false;
        sinks.clear();
    }
}
