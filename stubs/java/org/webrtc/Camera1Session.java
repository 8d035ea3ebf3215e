// Stand-in for org.webrtc.Camera1Session (the WebRTC Android library is not available here): an
// android.hardware.Camera opened for one capture. The project reads the private fields
// captureFormat, camera and cameraId by reflection, so their names and types matter.
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
final class Camera1Session implements CameraSession {
    private final int cameraId;
    private final Camera camera;
    private final CameraEnumerationAndroid.CaptureFormat captureFormat;

    /** Opens camera cameraId; the back camera reports a torch among its flash modes. */
    Camera1Session(int cameraId, boolean hasTorch, CameraEnumerationAndroid.CaptureFormat captureFormat) {
        this.cameraId = cameraId;
        this.captureFormat = captureFormat;
        this.camera = Camera.open(cameraId);
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(captureFormat.width, captureFormat.height);
            if (hasTorch) {
                parameters.set("flash-mode-values", Camera.Parameters.FLASH_MODE_OFF + "," + Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            camera.release();
            throw e;
        }
    }

    @Override
    public CameraEnumerationAndroid.CaptureFormat format() {
        return captureFormat;
    }

    @Override
    public void close() {
        camera.release();
    }

    @Override
    public String toString() {
        return "Camera1Session " + cameraId + " " + captureFormat;
    }
}
