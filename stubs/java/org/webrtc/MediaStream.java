// Stand-in for org.webrtc.MediaStream (the WebRTC Android library is not available here): a named
// group of audio and video tracks; the project reads the track lists as fields.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    String getId() {
        return id;
    }

    public boolean addTrack(VideoTrack track) {
        if (track == null || videoTracks.contains(track)) {
            return false;
        }
        videoTracks.add(track);
        return true;
    }

    /** Disposes the stream's tracks and empties it. */
    public void dispose() {
        for (AudioTrack track : audioTracks) {
            track.dispose();
        }
        for (VideoTrack track : videoTracks) {
            track.dispose();
        }
        audioTracks.clear();
        videoTracks.clear();
    }

    @Override
    public String toString() {
        return "MediaStream " + id + " (audio " + audioTracks.size() + ", video " + videoTracks.size() + ")";
    }
}
