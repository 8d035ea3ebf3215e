// Stand-in for org.webrtc.Camera1Enumerator (the WebRTC Android library is not available here):
// the two cameras (back, front) through android.hardware.Camera; see CameraEnumeratorBase.
package org.webrtc;

public class Camera1Enumerator extends CameraEnumeratorBase {
    final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        super("camera 0 (back)", "camera 1 (front)");
        this.captureToTexture = captureToTexture;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (indexOf(deviceName) < 0) {
            return null;
        }
        return new Camera1Capturer(deviceName, eventsHandler, this);
    }
}
