// Stand-in for org.webrtc.CapturerObserver (the WebRTC Android library is not available here): how
// a capturer reports to its VideoSource (VideoSource.getCapturerObserver()).
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
