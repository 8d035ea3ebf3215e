// Stand-in for org.webrtc.DefaultVideoDecoderFactory (the WebRTC Android library is not available
// here): there is no codec; the factory only records how it was made.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
