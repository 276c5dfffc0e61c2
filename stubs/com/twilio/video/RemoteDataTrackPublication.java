// Stand-in for Twilio Video's RemoteDataTrackPublication (not served; Twilio's WebRTC core is native code):
// the publication of a remote data track.
package com.twilio.video;

public class RemoteDataTrackPublication {
}
