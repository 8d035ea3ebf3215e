/*
 * Plays one room video source in receive-only mode, driven by socket events that bind registers. A
 * room:videoNotice stores the sender's name and mute flag and, when muted, turns off that master
 * participant's video track. It then opens a new Rtc toward the room owner. The Rtc sends its
 * offer on video:receive, and video:receivesdp applies the answer to the current rtc. video:stop
 * turns the track back on and clears rtc, while rtcs keeps every Rtc ever made so that disconnect
 * can reach all of them.
 */
package com.syrorix.framework.service.video.room

import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.socket.SocketIO
import io.socket.emitter.Emitter
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class RoomPlay(
    val socket: SocketIO,
    val config: FaceHubConfig,
    val setting: FaceHubSetting,
    private val masterParticipants: ArrayList<Participant>
) {
    /**
     * Mute flag from the latest notice; video:stop reads it to decide whether to turn the track
     * back on.
     */
    private var isVoiceMuted = false
    /**
     * Current Rtc, the only one that receivesdp and stop act on; it is null before the first
     * notice and after a stop.
     */
    var rtc: Rtc? = null
    var name = ""
    /**
     * Entries are never removed, so replaced or stopped Rtcs still get disconnected.
     */
    private val rtcs = arrayListOf<Rtc>()

    fun disconnect() {
        rtcs.forEach {
            it.disconnect {
            }
        }
    }

    private fun getMasterParticipant(name: String): Participant? {
        return masterParticipants.firstOrNull { it.name == name }
    }

    private fun findOwner(): Participant? {
        return masterParticipants.firstOrNull { it.isOwner }
    }

    fun bind() {
        // Each notice builds a fresh Rtc and overwrites rtc without disconnecting the earlier one.
        socket.on("room:videoNotice") {
            val data = it[0] as JSONObject
            name = data.optString("_name")
            isVoiceMuted = data.optBoolean("_isVoiceMuted")

            val master = getMasterParticipant(name)
            if (master != null && isVoiceMuted) {
                master.rtcPeer?.remoteMedia?.videoTrack?.setEnabled(false)
            }

            val owner = findOwner()
            // Without an owner the Rtc is built with an empty name.
            rtc = Rtc(socket, config, setting, owner?.name ?: "").apply {
                startReceiveOnly()
            }
            // Copies the owner's media index; with no owner, or no rtc on it, the index falls back
            // to PLAYING_ME (-1).
            rtc!!.remoteMedia.index = owner?.rtc()?.remoteMedia?.index ?: PLAYING_ME
            rtcs.add(rtc!!)
        }

        socket.on("video:receivesdp") {
            val data = it[0] as JSONObject
            val sdp = SessionDescription(SessionDescription.Type.ANSWER, data.optString("_sdp"))
            // The Rtc is passed as the observer for setting the answer, and the queued candidates
            // are applied only after that.
            rtc?.peerConnection?.setRemoteDescription(rtc, sdp)
            rtc?.apply {
                addIceCandidates()
                unsubscribeAddIceCandidateMessage(socket.current())
            }
        }

        socket.on("video:stop") {
            // The block runs only while rtc is set; inside it, name is this class's notice name,
            // not the Rtc's owner name.
            rtc?.name?.run {
                if (isVoiceMuted) {
                    getMasterParticipant(name)?.let {
                        it.rtcPeer?.remoteMedia?.videoTrack?.setEnabled(true)
                    }
                }
            }
            rtc = null
        }
    }

    /**
     * 一个视频源为一个rtc，一个peerConnection
     */
    class Rtc(socket: SocketIO, config: FaceHubConfig, setting: FaceHubSetting, name: String) :
        RoomRtcPeer(socket, config, setting, name) {

        /**
         * Replaces the parent's channel with room:videoIceCandidate; this listener has no _name
         * filter, so it keeps every candidate.
         */
        init {
            candidateMessage = "room:videoIceCandidate"
            candidateListener = Emitter.Listener {
                val data = it[0] as JSONObject
                val candidate = data.optJSONObject("_candidate")
                val sdp = candidate.optString("candidate")
                val sdpMLineIndex = candidate.optInt("sdpMLineIndex")
                val sdpMid = candidate.optString("sdpMid")

                candidates.add(IceCandidate(sdpMid, sdpMLineIndex, sdp))
            }
        }

        /**
         * The created description is the local offer; candidate listening starts only once it is
         * set.
         */
        override fun onCreateSuccess(sdp: SessionDescription?) {
            super.onCreateSuccess(sdp)
            peerConnection?.setLocalDescription(this, sdp)
            subscribeAddIceCandidateMessage(socket.current())
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            super.onIceGatheringChange(newState)
            // Sending after gathering completes means the offer's SDP already carries the local
            // candidates.
            if (newState != PeerConnection.IceGatheringState.COMPLETE) return

            socket.emit("video:receive", JSONObject().apply {
                put("_prefix", "video:")
                put("_id", "receive")
                put("_sdp", peerConnection?.localDescription?.description)
                put("_from", config.name)
                put("_to", config.name)
            })
        }

        override fun onAddStream(stream: MediaStream?) {
            super.onAddStream(stream)
            remoteMedia.setStream(stream)
        }
    }

    companion object {
        /**
         * Index used when no owner media index is available.
         */
        const val PLAYING_ME = -1
    }
}
