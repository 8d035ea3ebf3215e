// Stand-in for org.webrtc.SurfaceTextureHelper (the WebRTC Android library is not available here):
// there is no texture; the helper owns the capture thread (named as given) on which a capturer
// opens its device and produces frames.
package org.webrtc;

public class SurfaceTextureHelper {
    private final WorkerThread thread;

    private SurfaceTextureHelper(String threadName) {
        this.thread = new WorkerThread(threadName);
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    WorkerThread thread() {
        return thread;
    }

    public void dispose() {
        thread.shutdown();
    }
}
