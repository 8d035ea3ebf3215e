// Stand-in for org.webrtc.SessionDescription (the WebRTC Android library is not available here):
// an SDP text and whether it is an offer or an answer. The project reads both as fields.
package org.webrtc;

public class SessionDescription {
    public enum Type {
        OFFER,
        ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    @Override
    public String toString() {
        return type + ":\n" + description;
    }
}
