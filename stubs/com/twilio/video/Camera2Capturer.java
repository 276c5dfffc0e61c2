// Stand-in for Twilio Video's Camera2Capturer (not served; Twilio's WebRTC core is native code):
// it only knows which camera it would capture from.
package com.twilio.video;

import android.content.Context;

public class Camera2Capturer {

    private String cameraId;

    public Camera2Capturer(Context context, String cameraId) {
        this.cameraId = cameraId;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void switchCamera(String newCameraId) {
        this.cameraId = newCameraId;
    }
}
