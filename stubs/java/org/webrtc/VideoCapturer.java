// Stand-in for org.webrtc.VideoCapturer (the WebRTC Android library is not available here): a
// source of frames (camera or screen) that runs on a SurfaceTextureHelper's thread and reports to
// a CapturerObserver.
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void dispose();
}
