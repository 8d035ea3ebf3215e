// Stand-in for org.webrtc.MediaConstraints (the WebRTC Android library is not available here): a
// list of mandatory key/value pairs. PeerConnection reads OfferToReceiveAudio/OfferToReceiveVideo
// from it when it writes an offer; other keys are kept but have no effect.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** The value of the last pair named key as a boolean, or null when there is none. */
    Boolean findBoolean(String key) {
        Boolean result = null;
        for (KeyValuePair pair : mandatory) {
            if (pair.key != null && pair.key.equalsIgnoreCase(key)) {
                result = Boolean.valueOf("true".equalsIgnoreCase(pair.value));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "mandatory: " + mandatory;
    }
}
