// Stand-in for org.webrtc.EglBase (the WebRTC Android library is not available here): there is no
// EGL on the JVM; the context is only a token that renderers and codec factories are given.
package org.webrtc;

public class EglBase {
    /** The shared rendering context handed to renderers and factories. */
    public interface Context {
    }

    private final Context context = new Context() {
    };
    private volatile boolean released;

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase has been released");
        }
        return context;
    }

    public void release() {
        released = true;
    }
}
