// Stand-in for Twilio Video's RemoteDataTrack (not served; Twilio's WebRTC core is native code):
// a remote data track (the app sends no data).
package com.twilio.video;

public class RemoteDataTrack {
}
