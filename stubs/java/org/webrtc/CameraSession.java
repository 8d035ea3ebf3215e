// Part of the stand-in for org.webrtc (the WebRTC Android library is not available here); not a
// library type: an open camera, held by CameraCapturer in its field currentSession.
package org.webrtc;

interface CameraSession {
    CameraEnumerationAndroid.CaptureFormat format();

    void close();
}
