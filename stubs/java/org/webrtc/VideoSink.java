// Stand-in for org.webrtc.VideoSink (the WebRTC Android library is not available here): whatever
// a video track hands its frames to.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
