// Stand-in for org.webrtc.AudioSource (the WebRTC Android library is not available here): there is
// no microphone; the source keeps the constraints it was made with.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;
    private volatile boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {
        disposed = true;
    }
}
