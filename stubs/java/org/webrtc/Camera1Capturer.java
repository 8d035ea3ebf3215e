// Stand-in for org.webrtc.Camera1Capturer (the WebRTC Android library is not available here): a
// CameraCapturer whose sessions are Camera1Session (android.hardware.Camera).
package org.webrtc;

import android.content.Context;

public class Camera1Capturer extends CameraCapturer {
    Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, Camera1Enumerator enumerator) {
        super(cameraName, eventsHandler, enumerator);
    }

    @Override
    CameraSession openSession(Context applicationContext, int deviceIndex, String cameraName,
            CameraEnumerationAndroid.CaptureFormat format) {
        return new Camera1Session(deviceIndex, deviceIndex == CameraEnumeratorBase.BACK, format);
    }
}
