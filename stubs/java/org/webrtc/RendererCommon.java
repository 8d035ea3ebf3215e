// Stand-in for org.webrtc.RendererCommon (the WebRTC Android library is not available here): the
// scaling types of SurfaceViewRenderer and its renderer events.
package org.webrtc;

public class RendererCommon {
    private RendererCommon() {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    /** Events of a SurfaceViewRenderer; called on the thread that delivers the frame. */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
