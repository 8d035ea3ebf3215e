// Stand-in for org.webrtc.Camera2Capturer (the WebRTC Android library is not available here): a
// CameraCapturer whose sessions are Camera2Session (android.hardware.camera2).
package org.webrtc;

import android.content.Context;

public class Camera2Capturer extends CameraCapturer {
    private final Context context;

    Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler, Camera2Enumerator enumerator) {
        super(cameraName, eventsHandler, enumerator);
        this.context = context;
    }

    @Override
    CameraSession openSession(Context applicationContext, int deviceIndex, String cameraName,
            CameraEnumerationAndroid.CaptureFormat format) {
        return new Camera2Session(context != null ? context : applicationContext, cameraName, format);
    }
}
