// Stand-in for org.webrtc.CameraVideoCapturer (the WebRTC Android library is not available here):
// a camera capturer, with its camera events and camera switching.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera events; delivered on the capture thread. */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        /** The first frame of a newly opened camera (also after a switch). */
        void onFirstFrameAvailable();

        /** The camera was closed by stopCapture. */
        void onCameraClosed();
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean succeeded);

        void onCameraSwitchError(String errorDescription);
    }

    /** Moves to the next device in the enumerator's order, wrapping around. */
    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
