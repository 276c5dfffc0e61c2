// Stand-in for Twilio Video's RemoteAudioTrack (not served; Twilio's WebRTC core is native code):
// a remote participant's audio (played by the SDK itself; nothing to call).
package com.twilio.video;

public class RemoteAudioTrack {
}
