/*
 * Builds a room participant from a JSON message and later attaches its peer, copying the stored
 * media flags onto that peer's remote media.
 */
package com.syrorix.framework.service.video.room

import android.graphics.Point
import org.json.JSONObject

data class Participant(
    val name: String,
    val role: String,
    var isOwner: Boolean,
    private var mediaStatus: JSONObject?
) {

    companion object {
        fun fromJSON(json: JSONObject): Participant {
            val name = json.optString("name")
            val role = json.optString("role")
            // Parsed from a string: only "true", in any case, gives true; a missing key gives
            // false.
            val isOwner = json.optString("isOwner").toBoolean()
            val mediaStatus = json.optJSONObject("mediaStatus")
            return Participant(name, role, isOwner, mediaStatus)
        }
    }

    var rtcPeer: RoomRtcPeer? = null

    /**
     * Throws if setRtc has not run yet.
     */
    fun rtc(): RoomRtcPeer {
        return rtcPeer!!
    }

    fun setRtc(rtc: RoomRtcPeer) {
        rtcPeer = rtc
        // Missing keys fall back to false and 0, so {"_videoWidth":640} gives Point(640, 0).
        mediaStatus?.let { status ->
            rtc.remoteMedia.enableAudio = status.optBoolean("_hasAudio")
            rtc.remoteMedia.enableVideo = status.optBoolean("_hasVideo")
            rtc.remoteMedia.videoSize = Point(status.optInt("_videoWidth"), status.optInt("_videoHeight"))
        }
    }

}
