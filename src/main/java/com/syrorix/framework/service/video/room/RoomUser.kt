/*
 * Runs a viewer's side of a video room over the socket's /room namespace. One send-only peer
 * publishes local media, and one receive-only peer at a time pulls the room owner's stream. When
 * the sender's ICE gathering completes, it emits room:joinRoom. The room:existingParticipants
 * reply carries the sender's answer SDP and the participant list, from which the owner is picked
 * and a receive peer is started. That peer sends its SDP through room:receiveVideoFrom and gets
 * its answer in room:receiveVideoAnswer. Its stream arriving moves the call to InCall.
 */
package com.syrorix.framework.service.video.room

import android.content.Context
import android.graphics.Point

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.event.DisconnectRemote
import com.syrorix.framework.event.DoneConnection
import com.syrorix.framework.event.ReadyLocalVideo
import com.syrorix.framework.event.Termination
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.event.UpdateRemoteMediaStatus
import com.syrorix.framework.service.video.IVideoService
import com.syrorix.framework.socket.SocketIO
import com.syrorix.framework.util.Reachability
import com.syrorix.framework.util.Utils
import com.syrorix.framework.webrtc.CallStatus
import com.syrorix.framework.webrtc.LocalMedia
import com.syrorix.framework.webrtc.RemoteMedia

import io.socket.client.Ack

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class RoomUser(val context: Context, val socket: SocketIO, val config: FaceHubConfig, val setting: FaceHubSetting) :
    IVideoService {
    override fun ioPath(): String {
        return "/room"
    }

    /**
     * Changes only through updateCallStatus, which also posts the new value on the bus.
     */
    private var status: CallStatus = CallStatus.NoCall

    /**
     * Must stay declared above desktopSharing, because that initializer calls currentLocalMedia(),
     * which reads sender during construction.
     */
    private val sender = RtcPeerSender(socket, config, setting, config.name)
    /**
     * Stays empty until room:existingParticipants names an owner; currentRemoteMedias treats empty
     * as "no owner yet".
     */
    private var _owner = ""
    /**
     * The same list instance is handed to RoomPlay, so clearing or adding here is visible there
     * too.
     */
    private val participants = arrayListOf<Participant>()

    /**
     * Throws if no participant carries the _owner name, so it is only usable after the owner has
     * been set and is present in the list.
     */
    fun owner() = participants.find { it.name == _owner }!!

    private fun setOwner(owner: String) {
        this._owner = owner
    }

    override fun currentLocalMedia(): LocalMedia {
        return sender.localMedia
    }

    // Desktop sharing gets its own participant list, separate from the room's
    val desktopSharing = RoomDesktopSharing(socket, config, setting, arrayListOf(), currentLocalMedia())
    val play = RoomPlay(socket, config, setting, participants)

    /**
     * The helpers and every receive peer are closed with no-op callbacks; done is handed only to
     * the sender, so it fires when the sender's disconnect finishes.
     */
    override fun disconnect(done: () -> Unit) {
        desktopSharing.disconnect()
        play.disconnect()

        usedRtcs.forEach { it.disconnect {} }
        sender.disconnect(done)
    }

    override fun onCall() {}
    /**
     * Both parameters are ignored. Joining the room happens later, from RtcPeerSender once ICE
     * gathering completes.
     */
    override fun registerSession(networkState: Reachability.NetworkState, connected: Boolean) {
        sender.startSendOnly(context)
        FaceHubBus.post(ReadyLocalVideo())
    }

    /**
     * Every receive peer ever created is added here, including replaced ones, so disconnect
     * reaches all of them.
     */
    private val usedRtcs = arrayListOf<RoomRtcPeer>()

    /**
     * cb runs only when the server acknowledges the stopStream message; both _to and _masterName
     * carry config.peer.
     */
    override fun dismiss(cb: () -> Unit) {
        val p = JSONObject()

        p.put("_prefix", "sp:")
        p.put("_id", "stopStream")
        p.put("_name", config.name)
        p.put("_from", config.name)
        p.put("_to", config.peer)
        p.put("_masterName", config.peer)

        socket.emit("sp:stopStream", p, Ack {
            cb()
        })
    }

    /**
     * Returns at most one media, by priority: the owner's desktop-sharing peer, then RoomPlay's
     * peer, then the owner's own receive peer. For example, with an owner set but no sharing or
     * play peer, the owner's receive media is returned.
     */
    override fun currentRemoteMedias(): List<RemoteMedia> {
        if (_owner == "") {
            return listOf()
        }

        val forDesk = desktopSharing.findParticipant(_owner)

        if (forDesk != null) {
            return listOf(forDesk.rtc().remoteMedia)
        }

        val forPlay = play.rtc

        if (forPlay != null) {
            return listOf(forPlay.remoteMedia)
        }

        return listOf(owner().rtc().remoteMedia)
    }

    private fun findParticipant(name: String): Participant? {
        return participants.find { it.name == name }
    }

    override fun bind() {
        socket.on("room:existingParticipants") {

            val args = it[0] as JSONObject

            val sdp = args.optString("_sdp")

            sender.setAnswerSdp(socket, sdp)

            // The list is rebuilt from scratch, so a repeated reply replaces the entries instead
            // of duplicating them.
            participants.clear()

            val ps = args.optJSONArray("_participants")

            (0 until ps.length()).map { i -> ps.optJSONObject(i) }.forEach { p ->
                participants.add(Participant.fromJSON(p))
            }

            // The first participant flagged as owner wins; return@lastLoop leaves only this run
            // block, not the handler. If none is flagged, _owner keeps its previous value.
            run lastLoop@{
                participants.forEach { p ->
                    val (name, _, owner) = p

                    if (owner) {
                        setOwner(name)
                        return@lastLoop
                    }
                }
            }

            owner().setRtc(RtcPeerReceive(socket, config, setting, owner().name))
            owner().rtc().startReceiveOnly()

            // The status is only Connecting here; InCall is set once the receive peer's stream
            // arrives.
            updateCallStatus(CallStatus.Connecting)

            usedRtcs.add(owner().rtc())
        }

        socket.on("room:receiveVideoAnswer") {
            val args = it[0] as JSONObject

            owner().rtc().setAnswerSdp(socket, args.optString("_sdp"))
        }

        // Tells listeners which remote media index went away and tears down the old peer on the
        // main thread. It then opens a new receive peer for the new owner, who must already be in
        // participants.
        socket.on("room:ownerChanged") {
            val args = it[0] as JSONObject
            val name = args.optString("_name")

            val rtc = owner().rtc()
            FaceHubBus.post(DisconnectRemote(rtc.remoteMedia.index))

            GlobalScope.launch(Dispatchers.Main) {
                rtc.disconnect {}
            }

            setOwner(name)

            Utils.debug("OWNER: $name")

            owner().setRtc(RtcPeerReceive(socket, config, setting, owner().name))
            owner().rtc().startReceiveOnly()

            usedRtcs.add(owner().rtc())
        }

        // Only the owner leaving ends the session; other departures are ignored and stay in the
        // list.
        socket.on("room:participantLeft") {
            val args = it[0] as JSONObject
            val name = args.optString("_name")

            if (name != owner().name) {
                return@on
            }

            FaceHubBus.post(Termination())
        }

        // Acts only when the event names this user. It disables the owner's incoming video track
        // rather than removing it; blindStop re-enables the same track.
        socket.on("room:blindStart") {
            val args = it[0] as JSONObject
            val name = args.optString("_name")

            if (name != config.name) {
                return@on
            }

            owner().rtc().remoteMedia.videoTrack?.setEnabled(false)

            FaceHubBus.post(UpdateRemoteMediaStatus(false, false, Point(0, 0), 0))
        }

        socket.on("room:blindStop") {
            val args = it[0] as JSONObject
            val name = args.optString("_name")

            if (name != config.name) {
                return@on
            }

            owner().rtc().remoteMedia.videoTrack?.setEnabled(true)

            FaceHubBus.post(UpdateRemoteMediaStatus(true, true, Point(0, 0), 0))
        }

        // Known names are ignored. Newcomers are never marked owner, since ownership moves only
        // through room:ownerChanged.
        socket.on("room:newParticipantArrived") {
            val args = it[0] as JSONObject
            val name = args.optString("_name")
            val role = args.optString("_role")

            if (findParticipant(name) != null) {
                return@on
            }

            val ms = args.optJSONObject("_mediaStatus")

            val p = Participant(name, role, false, ms)

            participants.add(p)
        }

        desktopSharing.bind()
        play.bind()
    }

    inner class RtcPeerSender(socket: SocketIO, config: FaceHubConfig, setting: FaceHubSetting, name: String) :
        RoomRtcPeer(socket, config, setting, name) {
        override fun onAddStream(stream: MediaStream?) {
            super.onAddStream(stream)
            remoteMedia.setStream(stream)
        }

        /**
         * The local description is set first, then ICE candidate messages are subscribed on the
         * socket's current connection.
         */
        override fun onCreateSuccess(sdp: SessionDescription?) {
            super.onCreateSuccess(sdp)

            peerConnection?.setLocalDescription(this, sdp)

            subscribeAddIceCandidateMessage(socket.current())
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            super.onIceGatheringChange(newState)

            // Waiting for COMPLETE means the SDP sent in the join already contains all gathered
            // candidates.
            if (newState != PeerConnection.IceGatheringState.COMPLETE) {
                return
            }

            // The join is delayed until the local video size is known, since it carries
            // localMedia's media status.
            localMedia.setVideoSizeAvailableCallback {
                val p = JSONObject()

                p.put("_prefix", "room:")
                p.put("_id", "joinRoom")
                p.put("_name", config.name)
                p.put("_roomName", config.roomName)
                p.put("_companyId", config.cid)
                p.put("_role", "user")
                p.put("_mediaStatus", localMedia.mediaStatus())
                p.put("_sdp", peerConnection?.localDescription?.description)

                // A non-null first ack argument is treated as an error, and no socketId is stored.
                socket.emit("room:joinRoom", p, Ack { args ->
                    if (args[0] != null) {
                        return@Ack
                    }

                    val res = args[1] as JSONObject

                    config.socketId = res.optString("socketId")
                })
            }
        }
    }

    /**
     * Inner so it can reach owner() and updateCallStatus of the enclosing room.
     */
    inner class RtcPeerReceive(socket: SocketIO, config: FaceHubConfig, setting: FaceHubSetting, name: String) : RoomRtcPeer(socket, config, setting, name) {
        override fun onAddStream(stream: MediaStream?) {
            super.onAddStream(stream)

            remoteMedia.setStream(stream)
            updateCallStatus(CallStatus.InCall)
            FaceHubBus.post(DoneConnection())
        }

        override fun onRemoveStream(stream: MediaStream?) {
            super.onRemoveStream(stream)

            stream?.dispose()
        }

        /**
         * Mirrors the sender: set the local description, then listen for ICE candidates on the
         * current socket.
         */
        override fun onCreateSuccess(sdp: SessionDescription?) {
            super.onCreateSuccess(sdp)

            peerConnection?.setLocalDescription(this, sdp)

            subscribeAddIceCandidateMessage(socket.current())
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            super.onIceGatheringChange(newState)

            if (newState != PeerConnection.IceGatheringState.COMPLETE) {
                return
            }

            val p = JSONObject()

            // Addressed to whoever is owner when gathering completes. The reply is handled by the
            // room:receiveVideoAnswer handler in bind.
            p.put("_name", owner().name)
            p.put("_sdp", peerConnection?.localDescription?.description)

            socket.emit("room:receiveVideoFrom", p)
        }
    }

    /**
     * Called with Connecting when the owner's receive peer starts and with InCall when its stream
     * is added.
     */
    fun updateCallStatus(newValue: CallStatus) {
        status = newValue

        FaceHubBus.post(UpdateCallStatus(status))
    }

    override fun callStatus(): CallStatus {
        return status
    }
}
