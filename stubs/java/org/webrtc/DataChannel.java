// Stand-in for org.webrtc.DataChannel (the WebRTC Android library is not available here): the
// project only names it in PeerConnection.Observer.onDataChannel, which this stand-in never calls.
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
