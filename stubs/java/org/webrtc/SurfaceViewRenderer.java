// Stand-in for org.webrtc.SurfaceViewRenderer (the WebRTC Android library is not available here): a
// SurfaceView that shows video as a plain colour: black after init, then the colour of the frames
// it is given (as its background, set on the main thread). It measures itself from the frame size
// and scaling type, and hands frame listeners the next frame as a bitmap (see EglRenderer).
package org.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final EglRenderer eglRenderer = new EglRenderer();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object frameLock = new Object();
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private volatile boolean initialized;
    private boolean mirror;
    private boolean enableHardwareScaler;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameColor = Color.BLACK;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * The sharedContext argument is ignored in this stub, while the library's renderer builds its
     * EGL context sharing it.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (frameLock) {
            this.rendererEvents = rendererEvents;
            firstFrameRendered = false;
            frameWidth = 0;
            frameHeight = 0;
            frameColor = Color.BLACK;
        }
        initialized = true;
        paint(Color.BLACK);
    }

    public void release() {
        initialized = false;
        eglRenderer.clear();
        synchronized (frameLock) {
            rendererEvents = null;
        }
    }

    public void setMirror(boolean mirror) {
        // This flag is stored but never applied in this stub, while the library flips the rendered
        // picture horizontally when it is set.
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        if (scalingType != this.scalingType) {
            this.scalingType = scalingType;
            mainHandler.post(this::requestLayout);
        }
    }

    public void setEnableHardwareScaler(boolean enabled) {
        // This is ignored in this stub, while the library uses it to give the surface a fixed
        // buffer size.
        this.enableHardwareScaler = enabled;
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        eglRenderer.addFrameListener(listener, scale);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        eglRenderer.removeFrameListener(listener);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!initialized) {
            return;
        }
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        boolean recolored;
        synchronized (frameLock) {
            events = rendererEvents;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = frame.getWidth() != frameWidth || frame.getHeight() != frameHeight;
            recolored = frame.getColor() != frameColor;
            frameWidth = frame.getWidth();
            frameHeight = frame.getHeight();
            frameColor = frame.getColor();
        }
        if (recolored) {
            paint(frame.getColor());
        }
        if (resized) {
            mainHandler.post(this::requestLayout);
            if (events != null) {
                // Rotation is always reported as 0 here, while the library passes the frame's own
                // rotation.
                events.onFrameResolutionChanged(frame.getWidth(), frame.getHeight(), 0);
            }
        }
        if (first && events != null) {
            events.onFirstFrameRendered();
        }
        eglRenderer.renderFrame(frame);
    }

    /**
     * Without a frame size, as a SurfaceView. With one: a fixed (EXACTLY) dimension stays; otherwise
     * SCALE_ASPECT_FILL takes the space offered and SCALE_ASPECT_FIT / SCALE_ASPECT_BALANCED the
     * largest size of the frame's aspect that fits in it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int videoWidth;
        int videoHeight;
        synchronized (frameLock) {
            videoWidth = frameWidth;
            videoHeight = frameHeight;
        }
        if (videoWidth <= 0 || videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int availableWidth = available(widthMeasureSpec, videoWidth);
        int availableHeight = available(heightMeasureSpec, videoHeight);
        int width = availableWidth;
        int height = availableHeight;
        // SCALE_ASPECT_BALANCED is measured like FIT here, while the library's balanced mode may
        // crop part of the frame, between FIT and FILL.
        if (scalingType != RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
            double scale = Math.min((double) availableWidth / videoWidth, (double) availableHeight / videoHeight);
            width = (int) Math.round(videoWidth * scale);
            height = (int) Math.round(videoHeight * scale);
        }
        if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY) {
            width = View.MeasureSpec.getSize(widthMeasureSpec);
        }
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.EXACTLY) {
            height = View.MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    private static int available(int measureSpec, int videoSize) {
        return View.MeasureSpec.getMode(measureSpec) == View.MeasureSpec.UNSPECIFIED
                ? videoSize : View.MeasureSpec.getSize(measureSpec);
    }

    private void paint(int color) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setBackgroundColor(color);
        } else {
            mainHandler.post(() -> {
                if (initialized) {
                    setBackgroundColor(color);
                }
            });
        }
    }
}
