// Stand-in for Twilio Video's LocalAudioTrack (not served; Twilio's WebRTC core is native code):
// the microphone track's enabled state; no audio is captured.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {

    private boolean enabled;

    private LocalAudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack(enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    /** A released track is off for good. */
    public void release() {
        enabled = false;
    }
}
