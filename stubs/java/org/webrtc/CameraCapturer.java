// Stand-in for org.webrtc.CameraCapturer (the WebRTC Android library is not available here): the
// common part of Camera1Capturer and Camera2Capturer. The project reads the private field
// currentSession from the capturer's superclass by reflection, so it is declared here.
//
// Work happens on the SurfaceTextureHelper's thread: startCapture opens the named camera with the
// supported format closest to the request, then produces frames of that size in a plain colour
// (at the format's rate, at most 10 a second), reporting onFirstFrameAvailable after handing on the
// first frame of each opened camera. switchCamera closes the camera and opens the next device.
// stopCapture closes the camera and then reports onCameraClosed.
package org.webrtc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * Frames come from a timer, not a camera. The rate is the lower of the requested rate and the
 * format's maximum, then held to 10. For example, a request of 30 fps on a 15000–30000 range ticks
 * every 100 ms. Each tick checks that its session is still currentSession, so a late tick for a
 * closed camera sends nothing. Opening is tried once; on failure it reports onCameraError and
 * onCapturerStarted(false), where the library retries a few times. A finished switch always
 * reports onCameraSwitchDone(true), while in the library that flag tells whether the new camera
 * faces front, so after a switch to the back camera the library would pass false.
 */
abstract class CameraCapturer implements CameraVideoCapturer {
    private static final int FRONT_CAMERA_COLOR = 0xFF35506B;
    private static final int BACK_CAMERA_COLOR = 0xFF3E5C45;
    private static final int MAX_FRAMES_PER_SECOND = 10;

    private final CameraEnumeratorBase enumerator;
    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;
    private Context applicationContext;
    private volatile CameraSession currentSession;
    private ScheduledFuture<?> frames;
    private int requestedWidth;
    private int requestedHeight;
    private int requestedFramerate;
    private boolean capturing;

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, CameraEnumeratorBase enumerator) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.enumerator = enumerator;
    }

    /** Opens the device; throws when it cannot. */
    abstract CameraSession openSession(Context applicationContext, int deviceIndex, String cameraName,
            CameraEnumerationAndroid.CaptureFormat format);

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.applicationContext = applicationContext;
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (surfaceTextureHelper == null || capturerObserver == null) {
            throw new IllegalStateException("startCapture before initialize");
        }
        surfaceTextureHelper.thread().post(() -> {
            if (capturing) {
                return;
            }
            requestedWidth = width;
            requestedHeight = height;
            requestedFramerate = framerate;
            capturing = true;
            if (!openCamera()) {
                capturing = false;
            }
        });
    }

    @Override
    public void stopCapture() {
        if (surfaceTextureHelper == null) {
            return;
        }
        WorkerThread thread = surfaceTextureHelper.thread();
        thread.runAndWait(() -> {
            if (!capturing) {
                return;
            }
            capturing = false;
            closeCamera();
            capturerObserver.onCapturerStopped();
            if (eventsHandler != null) {
                thread.postOrRun(eventsHandler::onCameraClosed);
            }
        });
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        if (surfaceTextureHelper == null) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("Camera capturer is not initialized");
            }
            return;
        }
        surfaceTextureHelper.thread().post(() -> {
            if (!capturing || currentSession == null) {
                if (switchEventsHandler != null) {
                    switchEventsHandler.onCameraSwitchError("Camera is not capturing");
                }
                return;
            }
            closeCamera();
            cameraName = enumerator.nextDeviceName(cameraName);
            boolean opened = openCamera();
            if (switchEventsHandler != null) {
                if (opened) {
                    switchEventsHandler.onCameraSwitchDone(true);
                } else {
                    switchEventsHandler.onCameraSwitchError("Could not open " + cameraName);
                }
            }
        });
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    /** On the capture thread. */
    private boolean openCamera() {
        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(cameraName);
        }
        CameraEnumerationAndroid.CaptureFormat format = chooseFormat();
        CameraSession session;
        try {
            session = openSession(applicationContext, enumerator.indexOf(cameraName), cameraName, format);
        } catch (RuntimeException e) {
            if (eventsHandler != null) {
                eventsHandler.onCameraError(cameraName + ": " + e);
            }
            capturerObserver.onCapturerStarted(false);
            return false;
        }
        currentSession = session;
        capturerObserver.onCapturerStarted(true);
        startFrames(session);
        return true;
    }

    /** On the capture thread. */
    private void closeCamera() {
        if (frames != null) {
            frames.cancel(false);
            frames = null;
        }
        CameraSession session = currentSession;
        currentSession = null;
        if (session != null) {
            session.close();
        }
    }

    private void startFrames(CameraSession session) {
        CameraEnumerationAndroid.CaptureFormat format = session.format();
        int color = enumerator.isFrontFacing(cameraName) ? FRONT_CAMERA_COLOR : BACK_CAMERA_COLOR;
        int fps = Math.max(1, Math.min(MAX_FRAMES_PER_SECOND,
                Math.min(format.framerate.max / 1000, requestedFramerate > 0 ? requestedFramerate : format.framerate.max / 1000)));
        boolean[] first = {true};
        frames = surfaceTextureHelper.thread().every(1000 / fps, () -> {
            if (session != currentSession) {
                return;
            }
            capturerObserver.onFrameCaptured(new VideoFrame(format.width, format.height, color));
            if (first[0]) {
                first[0] = false;
                if (eventsHandler != null) {
                    eventsHandler.onFirstFrameAvailable();
                }
            }
        });
    }

    /** The supported format closest to the requested size, with its frame rate range. */
    private CameraEnumerationAndroid.CaptureFormat chooseFormat() {
        List<CameraEnumerationAndroid.CaptureFormat> formats = enumerator.getSupportedFormats(cameraName);
        List<Size> sizes = new ArrayList<>();
        for (CameraEnumerationAndroid.CaptureFormat f : formats) {
            sizes.add(new Size(f.width, f.height));
        }
        Size size = CameraEnumerationAndroid.getClosestSupportedSize(sizes, requestedWidth, requestedHeight);
        List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> ranges = new ArrayList<>();
        for (CameraEnumerationAndroid.CaptureFormat f : formats) {
            if (f.width == size.width && f.height == size.height) {
                ranges.add(f.framerate);
            }
        }
        CameraEnumerationAndroid.CaptureFormat.FramerateRange range =
                CameraEnumerationAndroid.getClosestSupportedFramerateRange(ranges, requestedFramerate);
        return new CameraEnumerationAndroid.CaptureFormat(size.width, size.height,
                new CameraEnumerationAndroid.CaptureFormat.FramerateRange(range.min, range.max));
    }
}
