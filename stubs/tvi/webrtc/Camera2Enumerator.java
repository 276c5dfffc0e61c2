// Stand-in for WebRTC's tvi.webrtc.Camera2Enumerator as bundled in Twilio Video (not served; Twilio's
// WebRTC core is native code): lists the device's cameras through CameraManager.
package tvi.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;

/**
 * Unlike WebRTC's class, this stub implements no CameraEnumerator and cannot create capturers or
 * list formats; it only lists camera ids and facing.
 */
public class Camera2Enumerator {

    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        return Integer.valueOf(CameraMetadata.LENS_FACING_FRONT).equals(lensFacing(deviceName));
    }

    public boolean isBackFacing(String deviceName) {
        return Integer.valueOf(CameraMetadata.LENS_FACING_BACK).equals(lensFacing(deviceName));
    }

    private Integer lensFacing(String deviceName) {
        try {
            return cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
        } catch (CameraAccessException e) {
            return null;
        }
    }
}
