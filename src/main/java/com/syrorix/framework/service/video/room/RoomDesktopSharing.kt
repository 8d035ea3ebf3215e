/*
 * Runs desktop-screen sharing inside a room over Socket.IO signalling, with one outgoing sender
 * peer and one receive-only peer for each remote sharer. bind registers socket handlers: a sharing
 * notice creates a ReceiverRtc and a Participant, answers go to the receiver with the matching
 * "_name", and stop notices remove and close that receiver. start builds a SenderRtc that captures
 * the screen and emits its offer once ICE gathering completes. The answer to that offer is applied
 * to sender. Both peer kinds inherit from RoomDesktopShareRtc, which sets the local description
 * when the offer is created and buffers ICE candidates addressed to its own name.
 */
package com.syrorix.framework.service.video.room

import android.app.Activity
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.socket.SocketIO
import com.syrorix.framework.webrtc.LocalMedia
import com.syrorix.framework.webrtc.RtcPeer
import com.syrorix.framework.webrtc.ScreenCapture
import io.socket.emitter.Emitter
import org.json.JSONObject
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * masterParticipants is only read, to copy a remote media index. This class never adds to it.
 */
class RoomDesktopSharing(val socket: SocketIO,val config: FaceHubConfig,val setting: FaceHubSetting,private val masterParticipants: ArrayList<Participant>,private val localMedia: LocalMedia) {
    /**
     * Holds one participant for each remote sharer. Names are not checked for duplicates, so
     * lookups return the first match.
     */
    private val participants = ArrayList<Participant>()

    /**
     * Holds every peer made here, receivers and the sender, so disconnect can close all of them.
     */
    private val rtcs = ArrayList<RoomRtcPeer>()
    var sender: SenderRtc? = null

    /**
     * Stops a running screen capture and closes every peer this object created, the sender
     * included.
     */
    fun disconnect(){
        sender?.takeIf { it.capturing }?.stopCapture()
        rtcs.forEach {
            it.disconnect {}
        }
        rtcs.clear()
    }

    fun findParticipant(name:String):Participant?{
        return participants.find {
            it.name == name
        }
    }

    private fun getMasterParticipant(name: String):Participant?{
        return this.masterParticipants.find {
            it.name == name
        }
    }

    /**
     * Registers four socket handlers. Each one reads its payload as a JSONObject from the first
     * event argument.
     */
    fun bind() {
        socket.on("room:desktopSharingNotify") {
            val data = it[0] as JSONObject
            val name = data.optString("_name")
            val participant = Participant(name, "agent", true, null)

            val receiverRtc = ReceiverRtc(socket, config, setting, name)
            receiverRtc.startReceiveOnly()
            rtcs.add(receiverRtc)
            participant.setRtc(receiverRtc)

            // copy from master stream index
            val masterParticipant = getMasterParticipant(name)
            masterParticipant?.let {
                // For example, if the master participant's remote media index is 2, the sharing
                // stream also gets index 2. With no master of that name, the receiver keeps its
                // own index.
                participant.rtc().remoteMedia.index = it.rtc().remoteMedia.index
            }

            participants.add(participant)
        }

        socket.on("room:desktopSharingReceiveAnswer") {
            val data = it[0] as JSONObject
            val name = data.optString("_name")
            // Answers for names with no participant are dropped.
            findParticipant(name)?.let {
                it.rtc().setAnswerSdp(socket, data.optString("_sdp"))
            }
        }

        socket.on("room:desktopSharingStop") {
            val data = it[0] as JSONObject
            val name = data.optString("_name")
            findParticipant(name)?.let {
                // The peer is removed from both lists before it is disconnected, so a later
                // disconnect() does not close it a second time.
                participants.remove(it)
                rtcs.remove(it.rtc())
                it.rtc().disconnect {}
            }
        }

        socket.on("message:desktopSharingResponse") {
            val data = it[0] as JSONObject
            // When no share is running, sender is null and the answer is ignored.
            sender?.let { rtc ->
                rtc.setAnswerSdp(socket, data.optString("_sdp"))
            }
        }
    }

    /**
     * A second start replaces sender, but the earlier peer stays in rtcs, so disconnect still
     * closes it.
     */
    fun start(activity: Activity) {
        val rtc = SenderRtc(socket, config, setting, config.name)
        rtc.startCapture(activity,localMedia.getSupportedFormats())
        sender = rtc
        rtcs.add(rtc)
    }

    fun stop() {
        socket.emit("room:desktopSharingStop", JSONObject().also {
            it.put("_name", config.name)
        })
        // The stop notice goes out first, then capture ends and the sender's peer closes; clearing
        // sender makes later answers ignored.
        this.sender?.let {
            it.stopCapture()
            rtcs.remove(it)
            it.disconnect {}
        }
        this.sender = null
    }

    open class RoomDesktopShareRtc(
        socket: SocketIO,
        config: FaceHubConfig,
        setting: FaceHubSetting,
        name: String,
    ) : RoomRtcPeer(socket, config, setting, name) {
        init {
            candidateMessage = "room:desktopSharingIceCandidate"
            // Candidates sent for other names on this shared event are ignored. Accepted ones are
            // buffered in candidates rather than applied at once.
            candidateListener = Emitter.Listener {
                val data = it[0] as JSONObject
                val name = data.optString("_name")
                val candidate = data.optJSONObject("_candidate")
                if (name == this.name) {
                    this.candidates.add(
                        IceCandidate(
                            candidate.optString("sdpMid"),
                            candidate.optInt("sdpMLineIndex"),
                            candidate.optString("candidate")
                        )
                    )
                }
            }
        }

        override fun onCreateSuccess(sdp: SessionDescription?) {
            super.onCreateSuccess(sdp)
            peerConnection?.setLocalDescription(this, sdp)
            // The peer listens for candidate messages only after its local description is set.
            subscribeAddIceCandidateMessage(socket.current())
        }
    }

    class ReceiverRtc(
        socket: SocketIO,
        config: FaceHubConfig,
        setting: FaceHubSetting,
        name: String,
    ) : RoomDesktopShareRtc(socket, config, setting, name) {
        /**
         * The SDP is sent only when gathering is COMPLETE, so it already carries all local
         * candidates. The "_prefix" and "_id" fields go along with it.
         */
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            super.onIceGatheringChange(newState)
            if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                socket.emit("room:desktopSharingReceiveFrom", JSONObject().also {
                    it.put("_prefix", "room:")
                    it.put("_id", "desktopSharingReceiveFrom")
                    it.put("_name", name)
                    it.put("_sdp", peerConnection?.localDescription?.description)
                })
            }
        }

        override fun onAddStream(stream: MediaStream?) {
            super.onAddStream(stream)
            // The incoming stream is stored in remoteMedia, whose index may have been copied from
            // the master participant.
            remoteMedia.setStream(stream)
        }
    }

    class SenderRtc(
        socket: SocketIO,
        config: FaceHubConfig,
        setting: FaceHubSetting,
        name: String,
    ) : RoomDesktopShareRtc(socket, config, setting, name) {
        /**
         * Set to true in the capture-start callback and back to false in stopCapture. disconnect
         * checks it so that it stops only a running capture.
         */
        var capturing = false
        private val screenCapture = ScreenCapture()

        fun startCapture(activity: Activity,supportedFormats:List<CameraEnumerationAndroid.CaptureFormat>) {
            createPeerConnection()

            this.screenCapture.start(activity, this.config,supportedFormats) {
                this.capturing = true
                // RtcPeer._factory must already be set; otherwise the !! operator throws a
                // NullPointerException.
                this.screenCapture.createStream(activity, RtcPeer._factory!!).also {
                    this.screenCapture.addStream(this.peerConnection)
                }
                // Both flags are cleared before defaultOfferConstraints() is built for the offer
                // below.
                remoteMedia.enableVideo = false
                remoteMedia.enableAudio = false
                this.peerConnection?.createOffer(this, remoteMedia.defaultOfferConstraints())
            }
        }

        fun stopCapture() {
            this.screenCapture.stop()
            this.capturing = false
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            super.onIceGatheringChange(newState)
            if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                // The sender's offer goes out as "message:desktopSharing", and its answer comes
                // back through the "message:desktopSharingResponse" handler in bind.
                socket.emit("message:desktopSharing", JSONObject().also {
                    it.put("_name", name)
                    it.put("_sdp", peerConnection?.localDescription?.description)
                })
            }
        }
    }
}
