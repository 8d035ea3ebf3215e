// Stand-in for org.webrtc.EglRenderer (the WebRTC Android library is not available here): the
// project uses only its FrameListener. Here it is the part of SurfaceViewRenderer that hands the
// next frame to frame listeners, as a bitmap of the frame's size (times the listener's scale)
// filled with the frame's colour. Each listener gets one frame, on the thread delivering it.
package org.webrtc;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.List;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private static final class Pending {
        final FrameListener listener;
        final float scale;

        Pending(FrameListener listener, float scale) {
            this.listener = listener;
            this.scale = scale;
        }
    }

    private final List<Pending> pending = new ArrayList<>();

    EglRenderer() {
    }

    synchronized void addFrameListener(FrameListener listener, float scale) {
        pending.add(new Pending(listener, scale));
    }

    synchronized void removeFrameListener(FrameListener listener) {
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).listener == listener) {
                pending.remove(i);
            }
        }
    }

    synchronized void clear() {
        pending.clear();
    }

    void renderFrame(VideoFrame frame) {
        List<Pending> now;
        synchronized (this) {
            if (pending.isEmpty()) {
                return;
            }
            now = new ArrayList<>(pending);
            pending.clear();
        }
        for (Pending p : now) {
            int width = Math.max(1, Math.round(frame.getWidth() * p.scale));
            int height = Math.max(1, Math.round(frame.getHeight() * p.scale));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(frame.getColor());
            p.listener.onFrame(bitmap);
        }
    }
}
