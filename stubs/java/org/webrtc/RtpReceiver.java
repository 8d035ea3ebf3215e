// Stand-in for org.webrtc.RtpReceiver (the WebRTC Android library is not available here): what
// PeerConnection.Observer.onAddTrack is given for a remote track.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
