/*
 * Implements both WebRTC observer interfaces. Each callback writes a debug log, except onAddTrack,
 * which does nothing, and ICE connection state changes are also sent over the socket as a
 * report:error event. The class is open, so a subclass can override the callbacks it needs and
 * keep the logging for the rest. The socket is a public property, so subclasses can reach it too.
 */
package com.syrorix.framework.webrtc

import com.syrorix.framework.socket.SocketIO
import com.syrorix.framework.util.Utils
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SdpObserver と PeerConnection.Observer の各コールバックをログ出力する Adapter です。
 */
open class RtcObserverAdapter(val socket: SocketIO) : SdpObserver, PeerConnection.Observer {
    // region implements SdpObserver
    override fun onSetFailure(error: String?) {
        // error may be null; the string template then logs the text null.
        Utils.debug("RtcObserverAdapter: SdpObserver#onSetFailure: $error")
    }

    override fun onSetSuccess() {
        Utils.debug("RtcObserverAdapter: SdpObserver#onSetSuccess")
    }

    override fun onCreateSuccess(description: SessionDescription?) {
        // localDescriptionが引数で与えられる
        Utils.debug("RtcObserverAdapter: SdpObserver#onCreateSuccess")
    }

    override fun onCreateFailure(error: String?) {
        Utils.debug("RtcObserverAdapter: SdpObserver#onCreateFailure: $error")
    }
    // endregion

    // region implements PeerConnection.Observer


    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
        Utils.debug("RtcObserverAdapter: PeerConnection.Observer#onIceGatheringChange: $newState")
    }

    override fun onAddStream(stream: MediaStream?) {
        Utils.debug("RtcObserverAdapter: PeerConnection.Observer#onAddStream")
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
        Utils.debug("RtcObserverAdapter: PeerConnection.Observer#onSignalingChange: $newState")
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        Utils.debug("RtcObserverAdapter: PeerConnection.Observer#onIceConnectionChange: $newState")
        // Every ICE state change, not just a failure, is sent under the report:error event name
        // with _ECODE JSLOG.
        socket.emit("report:error", JSONObject().apply {
            put("_prefix", "report:")
            put("_id", "error:")
            put("_data", JSONObject().apply {
                put("text", "onIceConnectionStateChange")
                // newState goes into the JSON as an enum object; when it is null, put removes the
                // body key, so the payload has no body.
                put("body", newState)
            })
            put("_ECODE", "JSLOG")
        })
    }

    /**
     * The candidate is neither logged nor sent anywhere here.
     */
    override fun onIceCandidate(candidate: IceCandidate?) {
        Utils.debug("RtcObserverAdapter: PeerConnection.Observer#onIceCandidate")
    }

    override fun onRemoveStream(stream: MediaStream?) {
        Utils.debug("RtcObserverAdapter: PeerConnection.Observer#onRemoveStream")
    }

    override fun onRenegotiationNeeded() {
        Utils.debug("RtcObserverAdapter: PeerConnection.Observer#onRenegotiationNeeded")
    }

    /**
     * Unlike every other callback, this one does not log, so added tracks are observed only
     * through a subclass override.
     */
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
    }

    override fun onDataChannel(channel: DataChannel?) {
        Utils.debug("RtcObserverAdapter: PeerConnection.Observer#onDataChannel")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        Utils.debug("RtcObserverAdapter: PeerConnection.Observer#onIceConnectionReceivingChange: $receiving")
    }

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
        Utils.debug("RtcObserverAdapter: PeerConnection.Observer#onIceCandidatesRemoved")
    }
    // endregion
}
