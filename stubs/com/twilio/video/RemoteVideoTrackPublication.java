// Stand-in for Twilio Video's RemoteVideoTrackPublication (not served; Twilio's WebRTC core is native code):
// the publication of a remote video track.
package com.twilio.video;

public class RemoteVideoTrackPublication {
}
