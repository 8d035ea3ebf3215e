// Stand-in for org.webrtc.VideoFrame (the WebRTC Android library is not available here): a frame
// has no pixels here, only a size and the plain colour a renderer paints for it. The project only
// passes frames on, so the accessors are package-private.
package org.webrtc;

public class VideoFrame {
    private final int width;
    private final int height;
    private final int color;

    VideoFrame(int width, int height, int color) {
        this.width = width;
        this.height = height;
        this.color = color;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    /** ARGB colour that stands for the picture. */
    int getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "VideoFrame " + width + "x" + height;
    }
}
