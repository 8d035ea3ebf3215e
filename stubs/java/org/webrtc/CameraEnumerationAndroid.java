// Stand-in for org.webrtc.CameraEnumerationAndroid (the WebRTC Android library is not available
// here): a camera's capture format and the two "closest supported" helpers the project uses.
// Frame rate ranges are in thousandths of a frame per second, as the library gives them; a
// requested rate is in frames per second.
package org.webrtc;

import java.util.List;

public class CameraEnumerationAndroid {
    private CameraEnumerationAndroid() {
    }

    public static class CaptureFormat {
        /** A range of frame rates, in thousandths of a frame per second (30 fps is 30000). */
        public static class FramerateRange {
            public int min;
            public int max;

            public FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }

            @Override
            public String toString() {
                return "[" + min + ":" + max + "]";
            }
        }

        public final int width;
        public final int height;
        public final FramerateRange framerate;

        CaptureFormat(int width, int height, FramerateRange framerate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
        }

        @Override
        public String toString() {
            return width + "x" + height + "@" + framerate;
        }
    }

    /** The size whose width and height differ least (summed) from the requested ones. */
    public static Size getClosestSupportedSize(List<Size> supportedSizes, int requestedWidth, int requestedHeight) {
        Size best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Size size : supportedSizes) {
            int distance = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        return best != null ? best : new Size(requestedWidth, requestedHeight);
    }

    /**
     * A range holding the requested rate (the narrowest such one), else the range whose nearer end
     * is closest to it.
     */
    public static CaptureFormat.FramerateRange getClosestSupportedFramerateRange(List<CaptureFormat.FramerateRange> supportedFramerates, int requestedFps) {
        CaptureFormat.FramerateRange best = null;
        long bestScore = Long.MAX_VALUE;
        int requested = requestedFps * 1000;
        for (CaptureFormat.FramerateRange range : supportedFramerates) {
            long score;
            if (range.min <= requested && requested <= range.max) {
                score = range.max - range.min;
            } else {
                int distance = requested < range.min ? range.min - requested : requested - range.max;
                score = 1_000_000_000L + distance;
            }
            if (score < bestScore) {
                best = range;
                bestScore = score;
            }
        }
        return best != null ? best : new CaptureFormat.FramerateRange(requested, requested);
    }
}
