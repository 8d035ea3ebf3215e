// Stand-in for org.webrtc.MediaStreamTrack (the WebRTC Android library is not available here): the
// common part of audio and video tracks: an id, a kind ("audio" or "video") and an enabled flag.
package org.webrtc;

public abstract class MediaStreamTrack {
    static final String AUDIO_TRACK_KIND = "audio";
    static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    /** A disabled video track hands no frames to its sinks. */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }

    @Override
    public String toString() {
        return kind + " track " + id;
    }
}
