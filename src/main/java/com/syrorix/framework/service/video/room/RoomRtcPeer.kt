/*
 * Room-level peer that adds a name and a call status to RtcPeer. Its listener on room:iceCandidate
 * keeps only candidates whose _name matches this peer, so several peers can share one event.
 * updateStatus stores the status and posts it on FaceHubBus together with the remote media index.
 */
package com.syrorix.framework.service.video.room

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.socket.SocketIO
import com.syrorix.framework.webrtc.CallStatus
import com.syrorix.framework.webrtc.RtcPeer
import io.socket.emitter.Emitter
import org.json.JSONObject
import org.webrtc.IceCandidate

open class RoomRtcPeer(socket: SocketIO, config: FaceHubConfig, setting: FaceHubSetting, val name: String) : RtcPeer(socket, config, setting) {
    /**
     * Changing this through updateStatus is what notifies bus listeners; a direct assignment posts
     * nothing.
     */
    var callStatus = CallStatus.NoCall

    init {
        candidateMessage = "room:iceCandidate"
        candidateListener = Emitter.Listener {
            val data = it[0] as JSONObject
            // This local name shadows the property, so the check below uses this.name to compare
            // against the peer's own name.
            val name = data.optString("_name")
            val candidate = data.optJSONObject("_candidate")
            val sdp = candidate.optString("candidate")
            val sdpMLineIndex = candidate.optInt("sdpMLineIndex")
            val sdpMid = candidate.optString("sdpMid")

            // 只处理本对象的候选
            if (name == this.name) candidates.add(IceCandidate(sdpMid, sdpMLineIndex, sdp))
        }
    }

    fun updateStatus(s: CallStatus) {
        callStatus = s
        // The index lets listeners tell which media slot the status belongs to.
        FaceHubBus.post(UpdateCallStatus(callStatus, remoteMedia.index))
    }
}
