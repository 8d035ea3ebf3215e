/*
 * Shares the device screen with one peer over WebRTC, using socket events for signaling. SenderRtc
 * captures the screen, creates an offer and sends its full SDP once ICE gathering completes.
 * ReceiverRtc either starts receive-only on "message:desktopSharing" and later takes an answer, or
 * takes an offer on "message:desktopSharingSdpOffer" and sends back its own SDP. The current peer
 * is kept in rtc, and every peer created is also added to usedRtcs so that disconnect() can close
 * them all. bind() must run before any of these events can be handled.
 */
package com.syrorix.framework.service.video.o2o

import android.app.Activity
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.socket.SocketIO
import com.syrorix.framework.webrtc.LocalMedia
import com.syrorix.framework.webrtc.RtcPeer
import com.syrorix.framework.webrtc.ScreenCapture
import org.json.JSONObject
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * localMedia is used only to supply the supported capture formats when sharing starts.
 */
class DesktopSharing( val socket : SocketIO , val config : FaceHubConfig , val setting : FaceHubSetting  , private val localMedia: LocalMedia) {

    class SenderRtc( socket : SocketIO , config : FaceHubConfig , setting : FaceHubSetting ) : RtcPeer( socket, config, setting){

        private val screenCapture = ScreenCapture()
        var capturing = false

        fun startCapture( activity : Activity , supportedFormats : List<CameraEnumerationAndroid.CaptureFormat> ){
            // The peer connection is created before capture starts, because the capture callback
            // adds the stream to peerConnection and dereferences _factory with !!.
            createPeerConnection()
            screenCapture.start( activity , config , supportedFormats){
                // capturing becomes true only when the capture callback runs, not when
                // startCapture returns, so isCapturing() stays false until then.
                capturing = true
                screenCapture.createStream( activity , _factory!! )
                screenCapture.addStream( peerConnection )
                // Both remoteMedia flags are cleared before defaultOfferConstraints() is called
                // for the offer below.
                remoteMedia.enableVideo = false
                remoteMedia.enableAudio = false
                peerConnection?.createOffer( this , remoteMedia.defaultOfferConstraints() )
            }
        }

        fun stopCapture(){
            screenCapture.stop()
            capturing = false
        }

        override fun onCreateSuccess(sdp: SessionDescription?) {
            super.onCreateSuccess(sdp)
            // Each created SDP becomes the local description, and then ICE candidate messages on
            // the current socket are subscribed to.
            peerConnection?.setLocalDescription( this , sdp )
            subscribeAddIceCandidateMessage( socket.current() )
        }

        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
            super.onIceGatheringChange(newState)
            when( newState ){
                // The SDP is sent only when gathering is COMPLETE, so the local description read
                // here already carries the gathered candidates and none are sent one at a time.
                PeerConnection.IceGatheringState.COMPLETE -> {

                    val message = JSONObject()
                    message.put("_prefix", "message:")
                    message.put("_id", "desktopSharing")
                    message.put("_name", config.name)
                    message.put("_from", config.name)
                    message.put("_to", config.peer)
                    message.put("_sdp", peerConnection?.localDescription?.description)
                    socket.emit( "message:desktopSharing", message )

                }
                else -> {}
            }
        }

        override fun disconnect(done: () -> Unit) {
            // The parent gets an empty callback, and the caller's done runs only after the screen
            // capture is released.
            super.disconnect{}
            screenCapture.release()
            done()
        }

    }

    class ReceiverRtc( socket : SocketIO , config : FaceHubConfig , setting : FaceHubSetting ) : RtcPeer( socket, config, setting){

        override fun onCreateSuccess(sdp: SessionDescription?) {
            super.onCreateSuccess(sdp)
            peerConnection?.setLocalDescription( this , sdp )
            subscribeAddIceCandidateMessage( socket.current() )
        }

        override fun onIceGatheringChange( newState: PeerConnection.IceGatheringState?) {
            super.onIceGatheringChange(newState)
            when( newState ){
                PeerConnection.IceGatheringState.COMPLETE -> {

                    // Direct access answers on "message:desktopSharingSdpAnswer" without a _name
                    // field, while otherwise the reply goes out on
                    // "message:desktopSharingResponse" and includes _name.
                    if( config.isScreenSharingDirectAccess ){
                        val message = JSONObject()
                        message.put("_prefix", "message:")
                        message.put("_id", "desktopSharingSdpAnswer")
                        message.put("_from", config.name)
                        message.put("_to", config.peer)
                        message.put("_sdp", peerConnection?.localDescription?.description)
                        socket.emit( "message:desktopSharingSdpAnswer", message )
                    }else{
                        val message = JSONObject()
                        message.put("_prefix", "message:")
                        message.put("_id", "desktopSharingResponse")
                        message.put("_from", config.name)
                        message.put("_name", config.name)
                        message.put("_to", config.peer)
                        message.put("_sdp", peerConnection?.localDescription?.description)
                        socket.emit( "message:desktopSharingResponse", message )
                    }

                }
                else -> {}
            }
        }

        override fun onAddStream(stream: MediaStream?) {
            super.onAddStream(stream)
            // The incoming stream is handed to remoteMedia so that it can be shown.
            this.remoteMedia.setStream( stream )
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            super.onIceConnectionChange(newState)
            when( newState ){
                // On CONNECTED, remoteMedia.reconnect() is called, and every other state is
                // ignored.
                PeerConnection.IceConnectionState.CONNECTED -> this@ReceiverRtc.remoteMedia.reconnect()
                else -> {}
            }
        }

    }

    private val usedRtcs = ArrayList< RtcPeer >()

    var rtc : RtcPeer? = null

    /**
     * This is false when rtc is null or holds a sender.
     */
    fun isReceiveMode(): Boolean = this.rtc is ReceiverRtc

    /**
     * A null rtc or a receiver gives false, and any other peer is cast to SenderRtc to read its
     * capturing flag.
     */
    fun isCapturing(): Boolean = rtc?.let{
        when( it ){
            is ReceiverRtc -> false
            else -> (it as SenderRtc).capturing
        }
    }?: false

    fun disconnect(){
        // Each recorded peer is closed with an empty callback, while rtc and usedRtcs keep their
        // contents.
        usedRtcs.forEach {
            it.disconnect {  }
        }
    }

    fun bind(){

        // The payload of this event is not read. A new receiver replaces rtc and starts
        // receive-only, and its answer comes later on "message:desktopSharingSignaling".
        this.socket.on("message:desktopSharing") { _ ->
            this.rtc = ReceiverRtc( socket , config , setting )
            this.rtc?.startReceiveOnly()
            usedRtcs.add( rtc!! )
        }

        this.socket.on("message:desktopSharingSignaling") { args ->
            val data = args[0] as JSONObject
            // A missing _sdp gives an empty string through optString.
            rtc?.setAnswerSdp( socket , data.optString("_sdp") )
        }
        /////////////////////////느린모드/////////////////////////

        this.socket.on("message:desktopSharingSdpOffer") { args ->
            this.rtc = ReceiverRtc( socket , config , setting )
            // The peer connection has to exist before setOfferSdp, and both media flags are
            // enabled before the offer is applied.
            this.rtc?.createPeerConnection()
            val data = args[0] as JSONObject
            this.rtc?.remoteMedia?.enableVideo = true
            this.rtc?.remoteMedia?.enableAudio = true
            this.rtc?.setOfferSdp( socket , data.optString("_sdp") )
            usedRtcs.add( rtc!! )
        }

        this.socket.on("message:desktopSharingStop") { args ->
            val data = args[0] as JSONObject

            // The receiving peer closes and the reference is dropped; it stays in usedRtcs.
            (this.rtc as? ReceiverRtc)?.disconnect { }
            this.rtc = null
        }

        this.socket.on("message:desktopSharingSdpAnswer") { args ->
            val data = args[0] as JSONObject
            rtc?.setAnswerSdp( socket , data.optString("_sdp") )
        }
        /////////////////////////느린모드/////////////////////////
    }

    fun start( activity : Activity ) {
        // Capture starts inside apply, before the new sender is stored in rtc, and any previous
        // rtc is replaced without being disconnected here.
        val rtc = SenderRtc(socket, config, setting).apply {
            startCapture( activity , this@DesktopSharing.localMedia.getSupportedFormats() )
        }
        this.rtc = rtc
        usedRtcs.add( rtc  )
    }

    fun stop(){
        // The peer is notified before capture stops and the sender's peer closes. A receiver rtc is
        // also cleared, but it stays in usedRtcs.
        socket.emit("message:desktopSharingStop", JSONObject() )
        (rtc as? SenderRtc)?.stopCapture()
        (rtc as? SenderRtc)?.disconnect { }
        // Once rtc is null, isReceiveMode() and isCapturing() both return false.
        rtc = null
    }
}
