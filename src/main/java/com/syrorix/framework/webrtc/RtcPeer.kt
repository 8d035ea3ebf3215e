/*
 * Runs one WebRTC peer connection that either only receives media (startReceiveOnly, or answering
 * a remote offer with setOfferSdp) or only sends local camera/audio media (startSendOnly), trading
 * SDP and ICE candidates over a socket.io connection. The peer passes itself as observer to the
 * connection, so its callbacks arrive through RtcObserverAdapter. Remote candidates are buffered
 * in a thread-safe list by a socket listener, applied when the answer SDP is set, and applied
 * again after a three-second grace period before the listener is removed. All peers share one
 * lazily built factory until dispose is called.
 */
package com.syrorix.framework.webrtc

import android.content.Context
import android.util.Log

import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.event.ChangeLocalVideoQuality
import com.syrorix.framework.socket.SocketIO
import com.syrorix.framework.util.GL
import com.syrorix.framework.util.Utils

import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.concurrent.thread

import org.json.JSONObject
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.IceGatheringState
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

open class RtcPeer(socket: SocketIO, val config: FaceHubConfig, val setting: FaceHubSetting): RtcObserverAdapter(socket) {
    /**
     * If no connection exists, done runs at once; otherwise the connection is disposed, the
     * gathering timer stopped, and done runs only after local media's asynchronous release and
     * then remote media's release.
     */
    open fun disconnect(done: ()->Unit) {
        Log.d("FINISH_DBG", "RtcPeer disconnect")
        if (peerConnection == null) {
            done()
            return
        }

        Log.d("FINISH_DBG", "RtcPeer disconnect peerConnection.dispose")
        peerConnection?.dispose()
        peerConnection = null
        timer?.cancel()

        Log.d("FINISH_DBG", "RtcPeer disconnect localMedia.release")
        localMedia.release {
            Log.d("FINISH_DBG", "RtcPeer disconnect remoteMedia.release")
            remoteMedia.release()
            done()
        }
    }

    open fun bind() {
    }

    var remoteMedia: RemoteMedia = RemoteMedia()
    var localMedia: LocalMedia = LocalMedia()

    /**
     * Being a var, the event name can be changed before subscribing; unsubscribe uses whatever
     * value it holds then.
     */
    var candidateMessage: String = "message:addIceCandidate"
    val candidates = CopyOnWriteArrayList<IceCandidate>()
    /**
     * Number of candidates applied by the last addIceCandidates call, used to report candidates
     * that arrived later.
     */
    private var candidatesCount: Int = 0
    /**
     * The listener may run on a different thread from the one that iterates candidates, which
     * CopyOnWriteArrayList allows.
     */
    var candidateListener: Emitter.Listener = object: Emitter.Listener {
        override fun call(vararg args: Any?) {
            val data = args[0] as JSONObject

            Utils.debug("ON: $candidateMessage $data")
            val candidate = data.optJSONObject("_candidate")
            val sdp = candidate.optString("candidate")
            val sdpMLineIndex = candidate.optInt("sdpMLineIndex")
            val sdpMid = candidate.optString("sdpMid")
            candidates.add(IceCandidate(sdpMid,sdpMLineIndex,sdp))
        }
    }

    fun subscribeAddIceCandidateMessage(socket: Socket) {
        // Cleared first so candidates from an earlier session are never applied to the new
        // connection.
        candidates.clear()
        socket.on(candidateMessage, candidateListener)
    }

    fun addIceCandidates() {
        candidatesCount = candidates.size
        // Iterates a snapshot, so candidates added during the loop are picked up only by the later
        // pass.
        for (candidate in candidates) {
            peerConnection?.addIceCandidate(candidate)
        }
    }

    fun unsubscribeAddIceCandidateMessage(socket: Socket) {
        // Keep listening a little longer so late candidates are still collected and added.
        thread {
            Thread.sleep(3000)
            socket.off(candidateMessage, candidateListener)

            // Example: four candidates applied in setAnswerSdp and six present now logs two missed
            // out of six total.
            if (candidatesCount != candidates.size) {
                Utils.debug("*** found miss candidates: ${candidates.size - candidatesCount} total: ${candidates.size} ***")
            }
            Utils.debug("*** waiting candidates end ***")

            // This pass re-applies every buffered candidate, including those already added, before
            // the list is emptied.
            addIceCandidates()
            candidates.clear()
        }
    }

    fun setAnswerSdp(socket: SocketIO, sdp: String) {
        val answer = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        // Candidates are applied right after the remote description is requested, then collection
        // continues for three seconds.
        peerConnection?.setRemoteDescription(this, answer)

        addIceCandidates()
        unsubscribeAddIceCandidateMessage(socket.current())
    }

    var peerConnection: PeerConnection?  = null

    fun createPeerConnection() {
        createFactory()
        peerConnection = createPeerConnection(setting)
    }

    private fun createPeerConnection(setting: FaceHubSetting): PeerConnection {
        val rtcConfig = PeerConnection.RTCConfiguration(setting.serviceServer.ices())
        // The !! throws if the shared factory is null; the public createPeerConnection builds it
        // first.
        return _factory?.createPeerConnection(rtcConfig, this)!!
    }

    fun setOfferSdp(socket: SocketIO, sdp: String) {
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp)
        peerConnection?.setRemoteDescription(this, offer)

        // The answer is requested with the same receive constraints used for offers.
        val constraints = remoteMedia.defaultOfferConstraints()
        peerConnection?.createAnswer(this, constraints)
    }

    fun startReceiveOnly() {
        createPeerConnection()
        // Both flags are set before the constraints are built, so the offer asks to receive audio
        // and video.
        remoteMedia.enableVideo = true
        remoteMedia.enableAudio = true
        peerConnection?.createOffer(this, remoteMedia.defaultOfferConstraints())
    }

    fun startSendOnly(context: Context) {
        createPeerConnection()
        var changeQuality = ChangeLocalVideoQuality.createWithConfig(config)
        // The offer is created only inside the stream callback, once local tracks exist, and with
        // receiving disabled.
        localMedia.createStream(context, _factory!!, peerConnection!!, changeQuality.quality) {

            localMedia.changeQuality(changeQuality)
            remoteMedia.enableVideo = false
            remoteMedia.enableAudio = false
            peerConnection?.createOffer(this, remoteMedia.defaultOfferConstraints())
        }
    }

    private var lastIceGatheringState: IceGatheringState? = null
    var timer: Timer? = null

    override fun onIceCandidate(iceCandidate: IceCandidate?) {
        super.onIceCandidate(iceCandidate)
        // If no further candidate arrives within a second, treat gathering as complete.
        timer?.cancel()
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Skipped when the real COMPLETE state already arrived, so completion is not
                // reported twice.
                if (lastIceGatheringState != IceGatheringState.COMPLETE) {
                    Utils.debug("*** RtcPeer NOT CHANGE COMPLETE. call onIceGatheringChange(COMPLETE)")
                    onIceGatheringChange(IceGatheringState.COMPLETE)
                }
            }
        }, 1000)
    }

    override fun onIceGatheringChange(iceGatheringState: IceGatheringState?) {
        super.onIceGatheringChange(iceGatheringState)
        lastIceGatheringState = iceGatheringState
    }

    companion object {
        var _factory: PeerConnectionFactory? = null

        /**
         * The factory is shared by every peer and built once with encoders and decoders bound to
         * GL.context().
         */
        fun createFactory(): PeerConnectionFactory {
            if (_factory == null) {
                val encoder = DefaultVideoEncoderFactory(GL.context(), true, true)
                val decoder = DefaultVideoDecoderFactory(GL.context())
                _factory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(encoder)
                    .setVideoDecoderFactory(decoder)
                    .createPeerConnectionFactory()
            }
            return _factory!!
        }

        /**
         * Afterwards, the next createFactory call builds a fresh factory.
         */
        fun dispose() {
            _factory?.dispose()
            _factory = null
        }
    }
}
