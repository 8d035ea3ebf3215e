// Stand-in for org.webrtc.VideoSource (the WebRTC Android library is not available here): takes
// the frames of a capturer (through getCapturerObserver()) or, for a remote track, of its
// PeerConnection, fits them to adaptOutputFormat's size and frame rate, and hands them to its
// tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final boolean isScreencast;
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile int maxWidth;
    private volatile int maxHeight;
    private volatile int maxFps;
    private volatile long lastFrameNanos;
    private volatile VideoFrame lastFrame;
    private volatile boolean capturing;
    private volatile boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            deliver(frame);
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /**
     * Frames larger than width x height (either way round, matching the frame's orientation) are
     * scaled down keeping their aspect, and frames come at most fps times a second.
     */
    public void adaptOutputFormat(int width, int height, int fps) {
        maxWidth = width;
        maxHeight = height;
        maxFps = fps;
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    /** Size of the frames this source now hands on (the last frame, adapted), 0 before the first. */
    int lastWidth() {
        VideoFrame frame = lastFrame;
        return frame != null ? adapt(frame).getWidth() : 0;
    }

    int lastHeight() {
        VideoFrame frame = lastFrame;
        return frame != null ? adapt(frame).getHeight() : 0;
    }

    void deliver(VideoFrame frame) {
        if (disposed) {
            return;
        }
        long now = System.nanoTime();
        int fps = maxFps;
        if (fps > 0 && lastFrameNanos != 0 && now - lastFrameNanos < 1_000_000_000L / fps * 9 / 10) {
            return;
        }
        lastFrameNanos = now;
        lastFrame = frame;
        VideoFrame out = adapt(frame);
        for (VideoTrack track : tracks) {
            track.onFrame(out);
        }
    }

    private VideoFrame adapt(VideoFrame frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        if (maxWidth <= 0 || maxHeight <= 0 || w <= 0 || h <= 0) {
            return frame;
        }
        boolean landscape = w >= h;
        int boxW = landscape ? Math.max(maxWidth, maxHeight) : Math.min(maxWidth, maxHeight);
        int boxH = landscape ? Math.min(maxWidth, maxHeight) : Math.max(maxWidth, maxHeight);
        double scale = Math.min(1.0, Math.min((double) boxW / w, (double) boxH / h));
        if (scale >= 1.0) {
            return frame;
        }
        int outW = Math.max(1, (int) Math.round(w * scale));
        int outH = Math.max(1, (int) Math.round(h * scale));
        return new VideoFrame(outW, outH, frame.getColor());
    }
}
