// Stand-in for Twilio Video's RemoteAudioTrackPublication (not served; Twilio's WebRTC core is native code):
// the publication of a remote audio track.
package com.twilio.video;

public class RemoteAudioTrackPublication {
}
