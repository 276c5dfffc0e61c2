// Stand-in for Twilio Video's TwilioException (not served; Twilio's WebRTC core is native code).
package com.twilio.video;

public class TwilioException extends Exception {

    public TwilioException(String message) {
        super(message);
    }
}
