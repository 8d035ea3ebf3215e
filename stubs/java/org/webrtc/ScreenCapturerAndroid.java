// Stand-in for org.webrtc.ScreenCapturerAndroid (the WebRTC Android library is not available here):
// a capturer of the screen, made from the screen-capture permission's result. There is no screen
// to read on the JVM: startCapture produces frames of the requested size in a plain colour (at
// most 10 a second) on the SurfaceTextureHelper's thread, the first before it returns (so an offer
// made next knows the size, as the receiver of a real screen would); stopCapture ends them and
// reports onStop to the MediaProjection callback.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import java.util.concurrent.ScheduledFuture;

public class ScreenCapturerAndroid implements VideoCapturer {
    private static final int SCREEN_COLOR = 0xFF505A64;
    private static final int MAX_FRAMES_PER_SECOND = 10;

    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;
    private ScheduledFuture<?> frames;
    private boolean capturing;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (surfaceTextureHelper == null || capturerObserver == null) {
            throw new IllegalStateException("startCapture before initialize");
        }
        int w = width > 0 ? width : 640;
        int h = height > 0 ? height : 480;
        int fps = Math.max(1, Math.min(MAX_FRAMES_PER_SECOND, framerate > 0 ? framerate : MAX_FRAMES_PER_SECOND));
        WorkerThread thread = surfaceTextureHelper.thread();
        thread.runAndWait(() -> {
            if (capturing) {
                return;
            }
            capturing = true;
            capturerObserver.onCapturerStarted(true);
            capturerObserver.onFrameCaptured(new VideoFrame(w, h, SCREEN_COLOR));
            frames = thread.every(1000 / fps, () -> capturerObserver.onFrameCaptured(new VideoFrame(w, h, SCREEN_COLOR)));
        });
    }

    @Override
    public void stopCapture() {
        if (surfaceTextureHelper == null) {
            return;
        }
        surfaceTextureHelper.thread().runAndWait(() -> {
            if (!capturing) {
                return;
            }
            capturing = false;
            if (frames != null) {
                frames.cancel(false);
                frames = null;
            }
            capturerObserver.onCapturerStopped();
            if (mediaProjectionCallback != null) {
                mediaProjectionCallback.onStop();
            }
        });
    }

    @Override
    public void dispose() {
        stopCapture();
    }
}
