/*
 * Drives receive-only one-to-one video over a socket. A "video:notice" event starts a new peer.
 * Once ICE gathering finishes, that peer sends its complete local SDP on "video:receive", and the
 * reply from "video:receivesdp" is applied as the answer. Only the latest peer is reachable
 * through rtc, but every started peer is kept so that disconnect() can close it.
 */
package com.syrorix.framework.service.video.o2o

import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.socket.SocketIO
import com.syrorix.framework.webrtc.RtcPeer
import org.json.JSONObject
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class Play (
    val socket: SocketIO,
    val config: FaceHubConfig,
    val setting: FaceHubSetting,
) {

    /**
     * Null before any notice and after "video:stop"; an answer arriving then is dropped by the
     * safe call.
     */
    var rtc: Rtc? = null
    private val usedRtcs = ArrayList<Rtc>()

    fun bind() {

        socket.on("video:notice") {
            rtc = Rtc(socket, config, setting)
            rtc?.startReceiveOnly()
            usedRtcs.add(rtc!!)
        }
        socket.on("video:receivesdp") {
            val info = it[0] as JSONObject
            val sdp = info.optString("_sdp")
            rtc?.setAnswerSdp(socket, sdp)
        }
        socket.on("video:stop") {
            // Only forgets the peer; it stays in usedRtcs, so disconnect() still closes it.
            rtc = null
        }

    }

    fun disconnect() {
        usedRtcs.forEach { rtc ->
            rtc.disconnect {}
        }
    }

    class Rtc(
        socket: SocketIO,
        config: FaceHubConfig,
        setting: FaceHubSetting
    ) : RtcPeer(socket, config, setting) {

        override fun onCreateSuccess(sdp: SessionDescription?) {
            super.onCreateSuccess(sdp)
            // The created description is installed locally before the peer starts listening for
            // the remote side's ICE candidates.
            peerConnection?.setLocalDescription(this, sdp)
            subscribeAddIceCandidateMessage(socket.current())
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            super.onIceGatheringChange(newState)
            // Waiting for COMPLETE means the SDP sent below already carries all gathered
            // candidates.
            if (newState != PeerConnection.IceGatheringState.COMPLETE) {
                return
            }
            val message = JSONObject()
            message.put("_prefix", "video:")
            message.put("_id", "receive")
            message.put("_sdp", peerConnection?.localDescription?.description)
            message.put("_from", config.name)
            message.put("_to", config.name)
            socket.emit("video:receive", message)
        }

        override fun onAddStream(stream: MediaStream?) {
            super.onAddStream(stream)
            remoteMedia.setStream(stream)
        }

    }

}
