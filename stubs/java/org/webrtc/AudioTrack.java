// Stand-in for org.webrtc.AudioTrack (the WebRTC Android library is not available here): an audio
// track carries no sound here; local ones have an AudioSource, remote ones none.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id, AUDIO_TRACK_KIND);
        this.source = source;
    }
}
