// Stand-in for org.webrtc.Size (the WebRTC Android library is not available here): a width and a
// height, read as fields.
package org.webrtc;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
