// Stand-in for org.webrtc.Camera2Session (the WebRTC Android library is not available here): one capture from a
// camera2 device. The project reads the private fields captureFormat, cameraId and cameraManager
// by reflection, so their names and types matter.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;

final class Camera2Session implements CameraSession {
    private final String cameraId;
    private final CameraManager cameraManager;
    private final CameraEnumerationAndroid.CaptureFormat captureFormat;

    Camera2Session(Context context, String cameraId, CameraEnumerationAndroid.CaptureFormat captureFormat) {
        if (context == null) {
            throw new IllegalStateException("no context for camera " + cameraId);
        }
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            throw new IllegalStateException("no camera service");
        }
        this.cameraId = cameraId;
        this.captureFormat = captureFormat;
    }

    @Override
    public CameraEnumerationAndroid.CaptureFormat format() {
        return captureFormat;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "Camera2Session " + cameraId + " " + captureFormat;
    }
}
