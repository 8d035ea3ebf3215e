// Part of the stand-in for org.webrtc (the WebRTC Android library is not available here); not a
// library type: the device table shared by Camera1Enumerator and Camera2Enumerator. The device has
// two cameras: index 0 faces back (it has a torch), index 1 faces front.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

abstract class CameraEnumeratorBase implements CameraEnumerator {
    static final int BACK = 0;
    static final int FRONT = 1;

    private final String[] names;

    CameraEnumeratorBase(String backName, String frontName) {
        this.names = new String[] {backName, frontName};
    }

    @Override
    public String[] getDeviceNames() {
        return names.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return indexOf(deviceName) == FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return indexOf(deviceName) == BACK;
    }

    @Override
    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        int index = indexOf(deviceName);
        if (index == BACK) {
            formats.add(format(1920, 1080, 15, 30));
        }
        if (index == BACK || index == FRONT) {
            formats.add(format(1280, 720, 15, 30));
            formats.add(format(640, 480, 15, 30));
            formats.add(format(320, 240, 15, 30));
        }
        return formats;
    }

    /** 0 for the back camera, 1 for the front one, -1 for an unknown name. */
    int indexOf(String deviceName) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                return i;
            }
        }
        return -1;
    }

    String nextDeviceName(String deviceName) {
        int index = indexOf(deviceName);
        return names[(index + 1) % names.length];
    }

    private static CameraEnumerationAndroid.CaptureFormat format(int width, int height, int minFps, int maxFps) {
        return new CameraEnumerationAndroid.CaptureFormat(width, height,
                new CameraEnumerationAndroid.CaptureFormat.FramerateRange(minFps * 1000, maxFps * 1000));
    }
}
