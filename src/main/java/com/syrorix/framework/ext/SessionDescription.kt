package com.syrorix.framework.ext

import org.webrtc.SessionDescription

// Appends a "b=AS:<kbps>" line after the video media line of the SDP
fun SessionDescription.setVideoBitrate(kbps: Int): SessionDescription {
    val sdpDescription = this.description
    // The lazy match stops at the first CRLF, so b=AS follows every m=video line; LF-only SDP
    // stays unchanged.
    val regex = Regex("(m=video.+?\\r\\n)")
    val result = regex.replace(sdpDescription) {
        String.format("%sb=AS:%d\r\n", it.value, kbps)
    }

    // Builds a new description; the receiver keeps its SDP.
    return SessionDescription(this.type, result)
}

// Appends a "b=AS:<kbps>" line after the audio media line of the SDP
fun SessionDescription.setAudioBitrate(kbps: Int): SessionDescription {
    val sdpDescription = this.description
    // Same insertion as video, applied to every m=audio line.
    val regex = Regex("(m=audio.+?\\r\\n)")
    val result = regex.replace(sdpDescription) {
        String.format("%sb=AS:%d\r\n", it.value, kbps)
    }

    return SessionDescription(this.type, result)
}
