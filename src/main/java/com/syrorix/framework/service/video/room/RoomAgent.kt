/*
 * RoomAgent joins a multi-party room as an agent. It publishes local media through one send-only
 * peer and opens a receive-only peer for each other participant. registerSession starts the sender
 * on a background thread. When ICE gathering completes and the video size is known, the sender
 * emits room:joinRoom, and the room:existingParticipants reply (handled in bind) supplies the
 * sender's answer and builds the participant list. The participants list object is shared with
 * RoomDesktopSharing and RoomPlay, so changes made here are visible to them.
 */
package com.syrorix.framework.service.video.room

import android.content.Context
import android.graphics.Point

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.event.ChangeOwner
import com.syrorix.framework.event.DisconnectRemote
import com.syrorix.framework.event.DoneConnection
import com.syrorix.framework.event.ReadyLocalVideo
import com.syrorix.framework.event.ShowAlert
import com.syrorix.framework.event.Termination
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.event.UpdateRemoteMediaStatus
import com.syrorix.framework.service.video.IVideoService
import com.syrorix.framework.socket.SocketIO
import com.syrorix.framework.util.Reachability
import com.syrorix.framework.webrtc.CallStatus
import com.syrorix.framework.webrtc.RemoteMedia

import io.socket.client.Ack

import kotlin.concurrent.thread

import org.json.JSONObject
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

// For Agent
class RoomAgent(val context: Context,
                val socket: SocketIO, val config: FaceHubConfig, val setting: FaceHubSetting): IVideoService {
  /**
   * Changes only through updateStatus, which posts UpdateCallStatus only when the value actually
   * changes.
   */
  private var status: CallStatus = CallStatus.NoCall
  /**
   * Must be initialized before desktopSharing, because that initializer reads sender.localMedia
   * and Kotlin runs property initializers in declaration order.
   */
  private var sender = RtcPeerSender(socket, config, setting, config.name)
  /**
   * Only ever grows: peers of departed participants stay here, so disconnect still closes them,
   * and each new receiver's remoteMedia.index is this list's size at the moment it is added.
   */
  private var receiversList = arrayListOf<RoomRtcPeer>()

  /**
   * Holds only other people; the agent's own entry is skipped when the list is built.
   */
  private val participants = arrayListOf<Participant>()
  private fun findParticipant(name: String) = participants.find { it.name == name }
  private fun owner(): Participant? = participants.find { it.isOwner }
  fun getParticipant(index: Int): Participant? {
    // Returns null for any index at or past the end; a negative index is not checked and would
    // throw.
    if (participants.size <= index) return null
    return participants[index]
  }

  /**
   * Gives the position in participants, which can differ from remoteMedia.index. If A (index 0)
   * leaves, B moves to position 0 but keeps remoteMedia.index 1.
   */
  fun participantIndex(name: String): Int? {
    participants.forEachIndexed { index, p -> if (p.name == name) return index }
    return null
  }

  val desktopSharing = RoomDesktopSharing(socket, config, setting, participants, sender.localMedia)
  val play = RoomPlay(socket, config, setting, participants)

  override fun ioPath(): String = "/room"
  override fun currentLocalMedia() = sender.localMedia
  override fun registerSession(networkState: Reachability.NetworkState, connected: Boolean) {
    // Runs on a new thread so that starting local capture and the offer does not block the caller.
    thread {
      registerSessionInternal(networkState)
    }
  }

  private fun registerSessionInternal(networkState: Reachability.NetworkState) {
    // Only starts negotiation; joinRoom is sent later from the sender's onIceGatheringChange.
    sender.startSendOnly(context)
    updateStatus(CallStatus.StartSignaling)
    FaceHubBus.post(ReadyLocalVideo())
  }

  private fun updateStatus(s: CallStatus) {
    if (status == s) return
    status = s
    FaceHubBus.post(UpdateCallStatus(status))
  }

  override fun callStatus(): CallStatus = status
  override fun onCall() {}
  override fun bind() {
    // Reply to joinRoom: it carries the answer for the sender and every participant, including the
    // agent itself.
    socket.on("room:existingParticipants") {
      val json = it[0] as JSONObject
      sender.setAnswerSdp(socket, json.optString("_sdp"))
      // Rebuilds the list from the server's view, but receiversList is not cleared, so indices
      // continue from its current size.
      participants.clear()

      val jsonParticipants = json.optJSONArray("_participants")
      // Stays "" if no entry is flagged as owner.
      var ownerName = ""
      for(i in 0 until jsonParticipants.length()) {
        val json = jsonParticipants.optJSONObject(i)
        val participant = Participant.fromJSON(json)
        if (participant.isOwner) ownerName = participant.name
        // The owner may be the agent itself; that name is still recorded above, but no receive
        // peer is made for the agent's own stream.
        if (participant.name != config.name) {
          participants.add(participant)

          participant.setRtc(RtcPeerReceive(socket, config, setting, participant.name))
          participant.rtc().startReceiveOnly()
          // The first receiver gets index 0, the second gets 1, and so on; the UI uses this index
          // as the display slot.
          participant.rtc().remoteMedia.index = receiversList.size
          participant.rtc().updateStatus(CallStatus.StartSignaling)
          receiversList.add(participant.rtc())
        }
      }
      updateStatus(CallStatus.InCall)
      FaceHubBus.post(ChangeOwner(ownerName, ownerName == config.name))
      FaceHubBus.post(DoneConnection())
    }

    socket.on("room:receiveVideoAnswer") {
      val json = it[0] as JSONObject
      val name = json.optString("_name")
      val sdp = json.optString("_sdp")
      // Answer to the offer a receive peer sent with room:receiveVideoFrom; answers for unknown
      // names are dropped.
      findParticipant(name)?.rtc()?.setAnswerSdp(socket, sdp)
    }

    socket.on("room:ownerChanged") {
      val json = it[0] as JSONObject
      val name = json.optString("_name")
      // Clears every flag first so that at most one participant is owner. If the name is unknown,
      // nobody is marked, but the event is still posted.
      participants.forEach { p -> p.isOwner = false }
      findParticipant(name)?.isOwner = true
      FaceHubBus.post(ChangeOwner(name, name == config.name))
    }

    socket.on("room:participantLeft") {
      val json = it[0] as JSONObject
      val name = json.optString("_name")
      val target = findParticipant(name)
      if (target != null) {
        // An owner leaving ends the whole call, so the owner is neither removed nor reported as
        // disconnected.
        if (target.isOwner) {
          FaceHubBus.post(Termination())
          return@on
        }
        participants.remove(target)
        // The peer keeps its index, so the UI frees that exact slot.
        FaceHubBus.post(DisconnectRemote(target.rtc().remoteMedia.index))
        FaceHubBus.post(ShowAlert.snackbar("${target.name}が通話終了しました"))
      }
    }

    socket.on("room:newParticipantArrived") { it ->
      val json = it[0] as JSONObject
      val name = json.optString("_name")
      val role = json.optString("_role")
      // Repeated arrivals for a known name are ignored, so no second peer is created.
      if (findParticipant(name) != null) return@on
      val mediaStatus = json.optJSONObject("_mediaStatus")
      // New arrivals are never owner; ownership only changes through room:ownerChanged.
      val participant = Participant(name, role, false, mediaStatus)
      participants.add(participant)
      participant.setRtc(RtcPeerReceive(socket, config, setting, participant.name))
      participant.rtc().startReceiveOnly()
      participant.rtc().remoteMedia.index = receiversList.size
      participant.rtc().updateStatus(CallStatus.StartSignaling)
      receiversList.add(participant.rtc())
    }

    socket.on("room:blindStart") {
      val json = it[0] as JSONObject
      val name = json.optString("_name")
      // When the agent itself is the blinded one, the owner's video is hidden from it; otherwise
      // the named participant's video is hidden. The status event uses a zero size.
      if (name == config.name) {
        val owner = owner()
        if (owner != null) {
          owner.rtc().remoteMedia.videoTrack?.setEnabled(false)

          FaceHubBus.post(UpdateRemoteMediaStatus(false, false, Point(0,0), owner.rtc().remoteMedia.index))
        }
      } else {
        val participant = findParticipant(name)
        if (participant != null) {
          participant.rtc().remoteMedia.videoTrack?.setEnabled(false)

          FaceHubBus.post(UpdateRemoteMediaStatus(false, false, Point(0,0), participant.rtc().remoteMedia.index))
        }
      }
    }

    socket.on("room:blindStop") {
      val json = it[0] as JSONObject
      val name = json.optString("_name")
      // Mirror of blindStart: the same target choice, with the track and the status re-enabled.
      if (name == config.name) {
        val owner = owner()
        if (owner != null) {
          owner.rtc().remoteMedia.videoTrack?.setEnabled(true)

          FaceHubBus.post(UpdateRemoteMediaStatus(true, true, Point(0,0), owner.rtc().remoteMedia.index))
        }
      } else {
        val participant = findParticipant(name)
        if (participant != null) {
          participant.rtc().remoteMedia.videoTrack?.setEnabled(true)

          FaceHubBus.post(UpdateRemoteMediaStatus(true, true, Point(0,0), participant.rtc().remoteMedia.index))
        }
      }
    }

    socket.on("video:stop") {
      currentLocalMedia().reconnect()
    }
    // The feature handlers are registered on the same socket after the room handlers.
    desktopSharing.bind()
    play.bind()
  }

  fun startBlind(to: String) {
    val json = JSONObject()
    json.put("_prefix", "room:")
    json.put("_id", "blindStart")
    json.put("_name", to)
    // Only a request; the local track changes when the server echoes room:blindStart.
    socket.emit("room:blindStart", json)
  }

  fun stopBlind(to: String) {
    val json = JSONObject()
    json.put("_prefix", "room:")
    json.put("_id", "blindStop")
    json.put("_name", to)
    socket.emit("room:blindStop", json)
  }

  override fun currentRemoteMedias(): List<RemoteMedia> {
    val result = arrayListOf<RemoteMedia>()

    // For each participant, the desktop-sharing peer's media wins, then the play peer's media if
    // its name matches, otherwise the receive peer's own media. A substitute is given the
    // participant's index, so if B has index 1 and shares a desktop, the desktop media is returned
    // with index 1 in B's slot.
    participants.map {
      val desktopParticipant = desktopSharing.findParticipant(it.name)
      if (desktopParticipant != null) {
        desktopParticipant.rtc().remoteMedia.also { m -> m.index = it.rtc().remoteMedia.index }
      } else {
        val rtc = play.rtc
        if (rtc != null && rtc.name == it.name) {
          rtc.remoteMedia.also { m -> m.index = it.rtc().remoteMedia.index }
        } else {
          it.rtc().remoteMedia
        }
      }
    }.also { result.addAll(it) }

    // indexが-1の場合は特殊処理のためfromMovie
    play.rtc?.remoteMedia?.let { if (it.index == RoomPlay.PLAYING_ME) result.add(it) }
    return result
  }

  override fun disconnect(done: () -> Unit) {
    // Feature peers close first, then every receive peer with an empty callback; done is passed
    // only to the sender.
    desktopSharing.disconnect()
    play.disconnect()
    receiversList.forEach { it.disconnect { } }
    sender.disconnect(done)
  }

  override fun dismiss(cb: () -> Unit) {
    socket.emit("sp:stopStream", JSONObject().apply {
      put("_prefix", "sp:")
      put("_id", "stopStream")
      put("_name", config.name)
      put("_from", config.name)
      put("_to", config.name)
      put("_masterName", config.name)
    }, object : Ack {
      override fun call(vararg args: Any?) {
        cb()
      }
    })
  }

  // 自分が送信してるRtcPeer
  class RtcPeerSender(socket: SocketIO, config: FaceHubConfig, setting: FaceHubSetting, name: String): RoomRtcPeer(socket, config, setting, name) {
    override fun onCreateSuccess(sdp: SessionDescription?) {
      super.onCreateSuccess(sdp)
      // Applies the locally created offer, then starts listening for ICE candidates on the current
      // socket.
      peerConnection?.setLocalDescription(this, sdp)
      subscribeAddIceCandidateMessage(socket.current())
    }
    override fun onAddStream(stream: MediaStream?) {
      super.onAddStream(stream)
      remoteMedia.setStream(stream)
    }
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
      super.onIceGatheringChange(newState)
      // Only the COMPLETE state continues, so the offer sent in joinRoom already contains all
      // gathered candidates.
      if (newState != PeerConnection.IceGatheringState.COMPLETE) return
      // ビデオサイズが取れてからjoinRoomする
      localMedia.setVideoSizeAvailableCallback {
        socket.emit("room:joinRoom", JSONObject().apply {
          put("_prefix", "room:")
          put("_id", "joinRoom")
          put("_name", config.name)
          put("_roomName", config.roomName)
          put("_companyId", config.cid)
          put("_role", "agent")
          put("_mediaStatus", localMedia.mediaStatus())

          put("_sdp", peerConnection?.localDescription?.description)
        }, object : Ack {
          override fun call(vararg args: Any?) {
            // The server's ack puts socketId in its second argument, and it is stored on config.
            config.socketId = (args[1] as JSONObject).optString("socketId")
          }
        })
      }
    }
  }

  // 自分が受信してるRtcPeer
  class RtcPeerReceive(socket: SocketIO, config: FaceHubConfig, setting: FaceHubSetting, name: String): RoomRtcPeer(socket, config, setting, name) {
    override fun onAddStream(stream: MediaStream?) {
      super.onAddStream(stream)
      remoteMedia.setStream(stream)
    }
    override fun onCreateSuccess(sdp: SessionDescription?) {
      super.onCreateSuccess(sdp)
      peerConnection?.setLocalDescription(this, sdp)
      subscribeAddIceCandidateMessage(socket.current())
    }
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
      super.onIceGatheringChange(newState)
      // Sends the fully gathered offer; the answer comes back through room:receiveVideoAnswer,
      // which is matched by this name.
      if (newState != PeerConnection.IceGatheringState.COMPLETE) return
      socket.emit("room:receiveVideoFrom", JSONObject().apply {
        put("_name", name)
        put("_sdp", peerConnection?.localDescription?.description)
      })
    }
  }
}
