// Part of the stand-in for org.webrtc (the WebRTC Android library is not available here); not a
// library type: writes and reads the stand-in's SDP text. The format is this stand-in's own, in
// SDP's line syntax (lines end in CRLF):
//
//   v=0
//   o=- <session id> <version> IN IP4 127.0.0.1
//   s=-
//   t=0 0
//   a=group:BUNDLE <mid> <mid> ...
//   then one section per media line, in order:
//   m=<audio|video> 9 UDP/TLS/RTP/SAVPF <payload type>     (port 0: rejected)
//   c=IN IP4 0.0.0.0
//   a=mid:<mid>
//   a=<sendrecv|sendonly|recvonly|inactive>               (absent: sendrecv)
//   a=msid:<stream id> <track id>                         (only when this side sends)
//   a=rtpmap:111 opus/48000/2  or  a=rtpmap:96 VP8/90000
//   a=imageattr:96 send [x=<width>,y=<height>]            (video sent, once its size is known)
//   a=candidate:... and a=end-of-candidates               (in the local description, after gathering)
//
// Reading is lenient: unknown lines are skipped, a missing mid is the section's index.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SdpText {
    static final String SENDRECV = "sendrecv";
    static final String SENDONLY = "sendonly";
    static final String RECVONLY = "recvonly";
    static final String INACTIVE = "inactive";

    private static final String CRLF = "\r\n";
    private static final Pattern IMAGEATTR = Pattern.compile("send \\[x=(\\d+),y=(\\d+)\\]");

    /** One media section. */
    static final class Section {
        String kind;
        String mid;
        String direction = SENDRECV;
        String streamId;
        String trackId;
        int width;
        int height;
        boolean rejected;

        boolean sends() {
            return !rejected && (SENDRECV.equals(direction) || SENDONLY.equals(direction));
        }

        boolean receives() {
            return !rejected && (SENDRECV.equals(direction) || RECVONLY.equals(direction));
        }
    }

    private SdpText() {
    }

    static String direction(boolean send, boolean receive) {
        if (send) {
            return receive ? SENDRECV : SENDONLY;
        }
        return receive ? RECVONLY : INACTIVE;
    }

    static String write(long sessionId, int version, List<Section> sections) {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0").append(CRLF);
        sdp.append("o=- ").append(sessionId).append(' ').append(version).append(" IN IP4 127.0.0.1").append(CRLF);
        sdp.append("s=-").append(CRLF);
        sdp.append("t=0 0").append(CRLF);
        if (!sections.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (Section section : sections) {
                sdp.append(' ').append(section.mid);
            }
            sdp.append(CRLF);
        }
        for (Section section : sections) {
            boolean video = MediaStreamTrack.VIDEO_TRACK_KIND.equals(section.kind);
            String payload = video ? "96" : "111";
            sdp.append("m=").append(section.kind).append(section.rejected ? " 0" : " 9")
                    .append(" UDP/TLS/RTP/SAVPF ").append(payload).append(CRLF);
            sdp.append("c=IN IP4 0.0.0.0").append(CRLF);
            sdp.append("a=mid:").append(section.mid).append(CRLF);
            sdp.append("a=").append(section.direction).append(CRLF);
            if (section.sends() && section.trackId != null) {
                sdp.append("a=msid:").append(section.streamId != null ? section.streamId : "-")
                        .append(' ').append(section.trackId).append(CRLF);
            }
            sdp.append(video ? "a=rtpmap:96 VP8/90000" : "a=rtpmap:111 opus/48000/2").append(CRLF);
            if (video && section.sends() && section.width > 0 && section.height > 0) {
                sdp.append("a=imageattr:96 send [x=").append(section.width).append(",y=").append(section.height)
                        .append(']').append(CRLF);
            }
        }
        return sdp.toString();
    }

    static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        if (sdp == null) {
            return sections;
        }
        Section current = null;
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                current = new Section();
                String[] parts = line.substring(2).split(" ");
                current.kind = parts[0];
                current.rejected = parts.length > 1 && "0".equals(parts[1]);
                current.mid = String.valueOf(sections.size());
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring("a=mid:".length()).trim();
            } else if (line.equals("a=" + SENDRECV) || line.equals("a=" + SENDONLY)
                    || line.equals("a=" + RECVONLY) || line.equals("a=" + INACTIVE)) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring("a=msid:".length()).trim().split("\\s+");
                current.streamId = ids[0];
                current.trackId = ids.length > 1 ? ids[1] : null;
            } else if (line.startsWith("a=imageattr:")) {
                Matcher m = IMAGEATTR.matcher(line);
                if (m.find()) {
                    current.width = Integer.parseInt(m.group(1));
                    current.height = Integer.parseInt(m.group(2));
                }
            }
        }
        return sections;
    }

    /**
     * The SDP with the given candidate lines (and a=end-of-candidates) at the end of the section
     * whose mid is mid (or index sectionIndex), replacing candidate lines it had before.
     */
    static String withCandidates(String sdp, String mid, int sectionIndex, List<String> candidateLines) {
        StringBuilder out = new StringBuilder();
        int index = -1;
        boolean target = false;
        for (String raw : sdp.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("m=")) {
                if (target) {
                    appendCandidates(out, candidateLines);
                }
                index++;
                target = index == sectionIndex;
            } else if (line.startsWith("a=mid:") && index >= 0) {
                target = line.substring("a=mid:".length()).trim().equals(mid);
            }
            if (target && (line.startsWith("a=candidate:") || line.equals("a=end-of-candidates"))) {
                continue;
            }
            out.append(line).append(CRLF);
        }
        if (target) {
            appendCandidates(out, candidateLines);
        }
        return out.toString();
    }

    private static void appendCandidates(StringBuilder out, List<String> candidateLines) {
        for (String candidate : candidateLines) {
            out.append("a=").append(candidate).append(CRLF);
        }
        out.append("a=end-of-candidates").append(CRLF);
    }
}
