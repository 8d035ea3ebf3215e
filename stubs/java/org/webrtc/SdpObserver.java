// Stand-in for org.webrtc.SdpObserver (the WebRTC Android library is not available here): the
// callbacks of createOffer/createAnswer and setLocalDescription/setRemoteDescription.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
