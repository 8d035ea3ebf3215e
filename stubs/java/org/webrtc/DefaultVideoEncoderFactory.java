// Stand-in for org.webrtc.DefaultVideoEncoderFactory (the WebRTC Android library is not available
// here): there is no codec; the factory only records how it was made.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    final EglBase.Context eglContext;
    final boolean enableIntelVp8Encoder;
    final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.eglContext = eglContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
