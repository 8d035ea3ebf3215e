// Stand-in for org.webrtc.CameraEnumerator (the WebRTC Android library is not available here): the
// cameras of the device, their facing and formats, and how to make a capturer for one.
package org.webrtc;

import java.util.List;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName);

    /** Null when no device has that name. */
    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
