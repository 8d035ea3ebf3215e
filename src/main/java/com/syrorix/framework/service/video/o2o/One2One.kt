/*
 * Runs a one-to-one video call by pairing Socket.IO signalling messages with a WebRTC peer
 * connection. registerSession builds the peer connection and local stream on a worker thread, then
 * registers with the server, sends service options and asks for the peer's session status. The
 * handlers installed by bind move the call forward: the side that finds the peer ready becomes the
 * caller, and the caller and callee exchange media status until offer() runs. Each SDP is emitted
 * only once ICE gathering completes. Status changes go to FaceHubBus through updateCallStatus, and
 * the Play and DesktopSharing sub-sessions are bound and disconnected together with this one.
 */
package com.syrorix.framework.service.video.o2o

import android.content.Context
import android.util.Log

import com.syrorix.framework.FaceHub
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.event.ChangeLocalVideoQuality
import com.syrorix.framework.event.ChangeSessionStatus
import com.syrorix.framework.event.DecidedCallSide
import com.syrorix.framework.event.DoneConnection
import com.syrorix.framework.event.HideAcceptView
import com.syrorix.framework.event.PointVideo
import com.syrorix.framework.event.ReadyLocalVideo
import com.syrorix.framework.event.SendChatMessage
import com.syrorix.framework.event.ShowAcceptView
import com.syrorix.framework.event.ShowAlert
import com.syrorix.framework.event.ShowError
import com.syrorix.framework.event.StartTimer
import com.syrorix.framework.event.StopVideo
import com.syrorix.framework.event.Termination
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.event.UpdateConfiguration
import com.syrorix.framework.model.ChatMessage
import com.syrorix.framework.service.video.IVideoService
import com.syrorix.framework.socket.SocketIO
import com.syrorix.framework.util.Reachability
import com.syrorix.framework.util.Sound
import com.syrorix.framework.util.Translator
import com.syrorix.framework.util.Utils
import com.syrorix.framework.webrtc.CallStatus
import com.syrorix.framework.webrtc.LocalMedia
import com.syrorix.framework.webrtc.RemoteMedia
import com.syrorix.framework.webrtc.RtcPeer

import io.socket.client.Ack

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class One2One(
  val context: Context,
  socket: SocketIO,
  config: FaceHubConfig,
  setting: FaceHubSetting
) : RtcPeer(socket, config, setting), IVideoService {
  /**
   * Current call state, changed through updateCallStatus. The sessionStatus handler ignores every
   * message unless this is WaitingForPeer.
   */
  internal var status = CallStatus.NoCall
  /**
   * Starts as CALLEE and becomes CALLER only when a sessionStatus reply reports the peer ready. At
   * ICE completion it picks "call" or "call_response", and onAddStream posts it in
   * DecidedCallSide.
   */
  internal var callSide = CallSide.CALLEE

  var isCaller = false

  /**
   * Passes this as the SDP observer, so the created offer comes back through onCreateSuccess.
   */
  private fun offer() {
    peerConnection?.createOffer(this, remoteMedia.defaultOfferConstraints())
  }

  /**
   * The field is stored before posting, so listeners that call callStatus() read the new value.
   */
  internal fun updateCallStatus(newValue: CallStatus) {
    status = newValue
    FaceHubBus.post(UpdateCallStatus(status))
  }

  override fun callStatus(): CallStatus = status

  /**
   * Calls cb straight after emitting, without waiting for the empty ack.
   */
  override fun dismiss(cb: () -> Unit) {
    val json = JSONObject()
    json.put("_prefix", "message:")
    json.put("_id", "stop")
    socket.emit("message:stop", json, Ack { })
    cb()
  }

  override fun currentLocalMedia(): LocalMedia = localMedia
  /**
   * Returns a single stream, chosen in order: the desktop-sharing stream when receiving and its
   * rtc exists, then the play stream, then this session's own remoteMedia.
   */
  override fun currentRemoteMedias(): List<RemoteMedia> {
    if(desktopSharing.isReceiveMode()) {
      desktopSharing.rtc?.let {
        return listOf(it.remoteMedia)
      }
    }
    play.rtc?.let {
      return listOf(it.remoteMedia)
    }
    return listOf(remoteMedia)
  }

  /**
   * With connected true, the socket counts as already registered, so only the status changes;
   * otherwise the full register chain runs. The !! operators throw if createPeerConnection left
   * the factory or connection null.
   */
  override fun registerSession(networkState: Reachability.NetworkState, connected: Boolean) {
    thread {
      Sound.stop()

      createPeerConnection()
      val changeQuality = ChangeLocalVideoQuality.createWithConfig(config)
      localMedia.createStream(context, _factory!!, peerConnection!!, changeQuality.quality) {
        localMedia.changeQuality(changeQuality)
        FaceHubBus.post(ReadyLocalVideo())
        if(connected) {
          updateCallStatus(CallStatus.WaitingForPeer)
        } else {
          registerSessionInternal(networkState)
        }
      }
    }
  }

  /**
   * Set by the sdpOffer handler and cleared at ICE completion, where it makes the SDP go out as
   * sdpAnswer instead of call or call_response.
   */
  private var onSdpOffer = false
  var isPeerNetworkWiFi = false
  /**
   * Name shown for an incoming call: _from, replaced by _peerScreenName when that field is
   * present.
   */
  var fromName = ""
  /**
   * Set by disconnect and cleared on re-registration, so that a late ICE completion emits nothing.
   */
  var disconnected = false

  /**
   * Chains acknowledgements: register, then serviceOption, then checkSession. An error at either
   * step ends the chain silently, leaving the status unchanged.
   */
  internal fun registerSessionInternal(networkState: Reachability.NetworkState) {
    disconnected = false
    val json = JSONObject()
    json.put("_prefix", "message:")
    json.put("_id", "register")
    json.put("_name", config.name)
    json.put("_companyId", config.cid)
    json.put("_os", "Android")
    json.put("_clientVersion", FaceHub.sdkVersion())
    // Only ReachableViaWiFi sends 1; every other network state sends 0.
    json.put("_isNetworkWiFi", if(networkState == Reachability.NetworkState.ReachableViaWiFi) 1 else 0)
    json.put("_isAgent", config.isAgent)
    json.put("_userAgent", Utils.userAgent())
    json.put("_requestParams", JSONObject(config.originalParameters))
    socket.emit("message:register", json, Ack {
      if(it[0] != null) return@Ack // error
      // Expects a JSONObject in the second ack slot; any other type throws ClassCastException
      // inside the callback.
      val res = it[1] as JSONObject
      config.socketId = res.optString("socketId")
      updateCallStatus(CallStatus.WaitingForPeer)

      val option = JSONObject()
      option.put("_prefix", "message:")
      option.put("_id", "serviceOption")
      option.put("_isRecording", config.isRecording)
      option.put("_isMergedRecording", config.isMergedRecording)
      // The key is left out, rather than sent as false, for other call types.
      if(config.callType == FaceHubConfig.CallType.One2One) {
        option.put("_isOneToOneCall", true)
      }
      option.put("_isDiscovery", config.isDiscovery)
      option.put("_isDiscoveryAll", config.isDiscoveryAll)
      option.put("_isOverlay", config.isOverlay)
      option.put("_isDirectAccess", config.isDirectAccess)
      option.put("_isScreenSharingDirectAccess", config.isScreenSharingDirectAccess)
      socket.emit("message:serviceOption", option, Ack { ack ->
        if(ack[0] != null) return@Ack // error

        val serviceOption = ack[1] as JSONObject
        updateWithServiceOption(serviceOption)
        FaceHubBus.post(UpdateConfiguration(config))
        checkSession()
      })
    })
  }

  internal fun updateWithServiceOption(json: JSONObject) {
    // getBoolean throws if the server reply lacks either key, unlike the opt* reads used
    // elsewhere.
    config.isScreenCapture = json.getBoolean("isScreenCapture")
    config.isScreenSharing = json.getBoolean("isScreenSharing")
  }

  /**
   * Expects no ack; the answer arrives as message:sessionStatus and is handled in bind. When peer
   * is blank, no _name is sent.
   */
  internal fun checkSession() {
    val json = JSONObject()
    json.put("_prefix", "message:")
    json.put("_id", "sessionStatus")
    if(config.peer.isNotBlank()) {
      json.put("_name", config.peer)
    }
    socket.emit("message:sessionStatus", json)
  }

  /**
   * Both share this session's socket and config, and desktopSharing also uses the same localMedia.
   */
  val play = Play(socket, config, setting)
  val desktopSharing = DesktopSharing(socket, config, setting, localMedia)

  enum class CallSide { CALLER, CALLEE }

  override fun bind() {
    socket.on("message:sessionStatus") {
      // Replies that arrive after signalling has started are dropped.
      if(status != CallStatus.WaitingForPeer) {
        return@on
      }

      val json = it[0] as JSONObject
      // A callee-flagged reply only records the peer's network type and changes no state.
      if(json.optInt("_calleeFlag") == 1) {
        isPeerNetworkWiFi = json.optInt("_isNetworkWiFi") == 1
        return@on
      }

      val sessionStatus = json.optInt("_session_status")
      // In discovery mode, status 0 means no peer yet: the session is polled again after 5000 ms
      // on the main thread. Any other status adopts _name as the peer.
      if(config.isDiscoveryMode()) {
        FaceHubBus.post(ChangeSessionStatus(sessionStatus))
        if(sessionStatus == 0) {
          GlobalScope.launch(Dispatchers.Main) {
            kotlinx.coroutines.delay(5000)
            checkSession()
          }
          return@on
        }
        val name = json.optString("_name")
        name?.let {
          config.peer = name
        }
      }
      // Outside discovery mode, status 0 ends handling with no re-poll.
      if(sessionStatus == 0) return@on

      if(json.optInt("_call_status") == 1) { // call_status
        FaceHubBus.post(StopVideo())
        // The peer is already in a call: the {{name}} placeholder is replaced with config.peer.
        val error = Translator("SESSION_IS_IN_CALL").replace("{{name}}", config.peer)
        FaceHubBus.post(ShowError(error))
      } else if(sessionStatus == 1) {
        isPeerNetworkWiFi = json.optInt("_isNetworkWiFi") == 1
        callSide = CallSide.CALLER
        updateCallStatus(CallStatus.StartSignaling)
        sendCallerMediaStatus()
      }
    }

    // Callee side: the caller's media status arrives. Width and height default to 640 and 480 when
    // absent.
    socket.on("message:callerMediaStatus") {
      val json = it[0] as JSONObject
      remoteMedia.enableVideo = json.optBoolean("_hasVideo")
      remoteMedia.enableAudio = json.optBoolean("_hasAudio")
      remoteMedia.videoSize.x = json.optInt("_videoWidth", 640)
      remoteMedia.videoSize.y = json.optInt("_videoHeight", 480)
      fromName = json.optString("_from")
      if(config.peer == "") {
        config.peer = fromName
      }
      if(!json.isNull("_peerScreenName")) {
        fromName = json.optString("_peerScreenName")
      }
      // Do call SEQUENCE
      if(!config.autoConnect) {
        Sound.play(context, setting.callSound)
        setting.onCall(fromName)
        onCall()
      } else {
        // Both branches notify setting.onCall and run onCall; only the manual-accept branch plays
        // the ring sound first.
        setting.onCall(fromName)
        onCall()
      }
      // A missing or zero _limitCounts starts no timer.
      val limitCounts = json.optLong("_limitCounts", 0L)
      if(limitCounts > 0) {
        FaceHubBus.post(StartTimer(limitCounts))
      }
    }

    // Caller side: this arrives once the callee has accepted, and it starts the offer.
    socket.on("message:calleeMediaStatus") {
      val json = it[0] as JSONObject
      remoteMedia.enableVideo = json.optBoolean("_hasVideo")
      remoteMedia.enableAudio = json.optBoolean("_hasAudio")
      remoteMedia.videoSize.x = json.optInt("_videoWidth", 640)
      remoteMedia.videoSize.y = json.optInt("_videoHeight", 480)
      if(config.isDiscoveryAll) {
        config.peer = json.optString("_from")
      }
      offer()
    }

    socket.on("message:call") { offer() }

    // Applies the answer, flushes queued ICE candidates and stops listening for more candidate
    // messages. When the remote side sends neither audio nor video, calling onAddStream(null)
    // still brings the call to InCall.
    socket.on("message:signaling") {
      val json = it[0] as JSONObject
      val answerSdp = SessionDescription(SessionDescription.Type.ANSWER, json.optString("_sdp"))
      peerConnection?.setRemoteDescription(this, answerSdp)

      // Add Candidate
      addIceCandidates()
      unsubscribeAddIceCandidateMessage(socket.current())

      if(!remoteMedia.enableAudio && !remoteMedia.enableVideo) {
        onAddStream(null)
      }
    }

    // Renegotiation from the peer: the answer comes back through onCreateSuccess and is sent as
    // sdpAnswer at ICE completion.
    socket.on("message:sdpOffer") {
      onSdpOffer = true
      val json = it[0] as JSONObject
      val offerSdp = SessionDescription(SessionDescription.Type.OFFER, json.optString("_sdp"))
      peerConnection?.setRemoteDescription(this, offerSdp)
      peerConnection?.createAnswer(this, remoteMedia.defaultOfferConstraints())
    }

    // Reply to an sdpAnswer-style exchange started by this side; it only sets the remote
    // description.
    socket.on("message:sdpAnswer") {
      val json = it[0] as JSONObject
      val answerSdp = SessionDescription(SessionDescription.Type.ANSWER, json.optString("_sdp"))
      peerConnection?.setRemoteDescription(this, answerSdp)
    }

    // Mid-call update; missing sizes become 0 here, not 640 and 480.
    socket.on("message:mediaStatus") {
      val json = it[0] as JSONObject
      remoteMedia.updateMediaStatus(
        json.optBoolean("_hasVideo"), json.optBoolean("_hasAudio"),
        json.optInt("_videoWidth"), json.optInt("_videoHeight")
      )
    }

    // 切断
    socket.on("message:stop") {
      // Only posts events; the peer connection is not released here.
      FaceHubBus.post(Termination.received())
      FaceHubBus.post(ShowAlert.snackbar("${config.peer}が通話終了しました"))
    }

    socket.on("message:pointVideo") {
      val json = it[0] as JSONObject
      // Only the named recipient handles the pointer; other clients ignore it.
      if(config.name != json.optString("_to")) return@on

      FaceHubBus.post(
        PointVideo(
          json.optInt("_x"), json.optInt("_y"),
          json.optInt("_width"), json.optInt("_height")
        )
      )
    }

    socket.on("message:callCancel") {
      // The cast throws on a non-object payload, which aborts the handler before the sound stops.
      it[0] as JSONObject
      Sound.stop()
      FaceHubBus.post(HideAcceptView())

      // 5秒後にcheckSessionが飛ぶ
      GlobalScope.launch(Dispatchers.Main) {
        kotlinx.coroutines.delay(5000)
        checkSession()
      }
    }

    play.bind()
    desktopSharing.bind()
  }

  /**
   * With autoConnect the call is accepted at once; otherwise the accept view gets accept and
   * reject callbacks, and both stop the ring sound.
   */
  override fun onCall() {
    if(config.autoConnect) {
      updateCallStatus(CallStatus.Connecting)
      acceptCall()
      Sound.stop()
    } else {
      FaceHubBus.post(ShowAcceptView(fromName, {
        updateCallStatus(CallStatus.Connecting)
        acceptCall()
        Sound.stop()
      }, {
        rejectCall()
        Sound.stop()
      }))
    }
  }

  /**
   * Limit fields are added only when limitType is not None.
   */
  fun sendCallerMediaStatus() {
    val json = JSONObject()
    if(config.limitType != FaceHubConfig.LimitType.None) {
      json.put("_limitType", config.limitType.value())
      json.put("_limitCounts", config.limitCounts)
    }
    localMedia.sendStatus("callerMediaStatus", json)
  }

  /**
   * The flag is set before teardown, so ICE callbacks that fire during release send nothing. The
   * sub-sessions are released before the base connection.
   */
  override fun disconnect(done: () -> Unit) {
    disconnected = true
    Log.d("FINISH_DBG", "One2One release")
    Log.d("FINISH_DBG", "One2One release play.disconnect")
    play.disconnect()
    Log.d("FINISH_DBG", "One2One release desktopSharing.disconnect")
    desktopSharing.disconnect()
    Log.d("FINISH_DBG", "One2One release this.disconnect")
    super.disconnect(done)
  }

  override fun ioPath() = "/"

  /**
   * The ack sends calleeMediaStatus, which makes the caller run offer().
   */
  private fun acceptCall() {
    val json = JSONObject()
    json.put("_prefix", "message:")
    json.put("_id", "acceptCall")
    json.put("_from", config.name)
    json.put("_to", config.peer)
    socket.emit("message:acceptCall", json, Ack {
      localMedia.sendStatus("calleeMediaStatus")
    })
  }

  /**
   * The rejection goes to the peer as an error message with code USER1.
   */
  private fun rejectCall() {
    val json = JSONObject()
    json.put("_prefix", "message:")
    json.put("_id", "error")
    json.put("_from", config.name)
    json.put("_to", config.peer)
    json.put("_message", Translator("CALLEE_REJECTED"))
    json.put("_code", "USER1")
    socket.emit("message:error", json)
  }

  /**
   * Both offers and answers arrive here. The local description is set, and candidate messages are
   * subscribed until the signaling handler unsubscribes them.
   */
  override fun onCreateSuccess(sdp: SessionDescription?) {
    super.onCreateSuccess(sdp)
    peerConnection?.setLocalDescription(this, sdp)
    subscribeAddIceCandidateMessage(socket.current())
  }

  /**
   * SDP is sent only at COMPLETE, so it carries every gathered candidate.
   */
  override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
    super.onIceGatheringChange(newState)
    if(disconnected) { // 即切断対応
      return
    }
    when(newState) {
      PeerConnection.IceGatheringState.GATHERING -> {}
      PeerConnection.IceGatheringState.COMPLETE -> {
        if(onSdpOffer) {
          onSdpOffer = false
          val json = JSONObject()
          json.put("_prefix", "message:")
          json.put("_id", "sdpAnswer")
          json.put("_from", config.name)
          json.put("_to", config.peer)
          json.put("_sdp", peerConnection?.localDescription?.description)
          json.put("_userAgent", Utils.userAgent())
          socket.emit("message:sdpAnswer", json)
        } else {
          // The caller emits message:call with its offer, and the callee emits
          // message:call_response.
          val id = if (callSide == CallSide.CALLER) "call" else "call_response"
          val json = JSONObject()
          json.put("_prefix", "message:")
          json.put("_id", id)
          json.put("_sdp", peerConnection?.localDescription?.description)
          json.put("_from", config.name)
          json.put("_to", config.peer)
          socket.emit("message:$id", json)
        }
      }
    }
  }

  /**
   * Marks the call as established, whether a stream arrived or null came from the signaling
   * handler.
   */
  override fun onAddStream(stream: MediaStream?) {
    super.onAddStream(stream)
    FaceHubBus.post(DecidedCallSide(callSide))
    // Forces enableVideo to true before toggleVideoStatus, so the toggle starts from a known
    // state.
    if(config.soundOnly) {
      localMedia.enableVideo = true
      localMedia.toggleVideoStatus()
    }
    if(config.fromurl.isNotBlank()) {
      val msg = ChatMessage.Factory.createSystemMessage(config.fromurl)
      FaceHubBus.post(SendChatMessage(msg))
    }
    // The stream is attached before the status becomes InCall and DoneConnection is posted.
    remoteMedia.setStream(stream)
    Sound.stop()
    updateCallStatus(CallStatus.InCall)
    FaceHubBus.post(DoneConnection())
  }

  fun changeBitrate() {
    // 1024 * 16 = 16384 bits per second is set as the minimum, current and maximum bitrate. The !!
    // throws if the peer connection is null.
    peerConnection!!.setBitrate(1024 * 16, 1024 * 16, 1024 * 16)
  }
}
