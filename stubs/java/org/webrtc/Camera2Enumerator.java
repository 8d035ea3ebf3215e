// Stand-in for org.webrtc.Camera2Enumerator (the WebRTC Android library is not available here):
// the two cameras (back "0", front "1") through android.hardware.camera2; see CameraEnumeratorBase.
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends CameraEnumeratorBase {
    private final Context context;

    public Camera2Enumerator(Context context) {
        super("0", "1");
        this.context = context;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (indexOf(deviceName) < 0) {
            return null;
        }
        return new Camera2Capturer(context, deviceName, eventsHandler, this);
    }
}
