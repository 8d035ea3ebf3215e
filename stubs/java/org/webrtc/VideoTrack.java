// Stand-in for org.webrtc.VideoTrack (the WebRTC Android library is not available here): hands
// each frame of its VideoSource to its sinks while it is enabled.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        if (source != null) {
            source.addTrack(this);
        }
    }

    public void addSink(VideoSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    VideoSource source() {
        return source;
    }

    void onFrame(VideoFrame frame) {
        if (!enabled() || isDisposed()) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    @Override
    public void dispose() {
        if (source != null) {
            source.removeTrack(this);
        }
        sinks.clear();
        super.dispose();
    }
}
