/*
 * Owns the socket connection and the per-call services of a video session, and drives their
 * lifecycle. init prepares WebRTC once and reuses or creates the socket. It then builds a fresh
 * video service plus chat, whiteboard and optional map services that share that socket, binds each
 * to the view manager, and places the call either at once or after the socket connects. The
 * connected flag, set only in the connect callback and cleared by release, chooses between those
 * paths. endCall tears down the call but keeps the socket for reuse, while release also disposes
 * the socket so the next init starts over.
 */
package com.syrorix.framework.fragment.component

import android.content.Context
import android.util.Log

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.event.ShowError
import com.syrorix.framework.event.StopVideo
import com.syrorix.framework.event.SwitchCamera
import com.syrorix.framework.receiver.AudioManager
import com.syrorix.framework.service.ChatService
import com.syrorix.framework.service.GoogleMapService
import com.syrorix.framework.service.VideoService
import com.syrorix.framework.service.WhiteBoardService
import com.syrorix.framework.socket.SocketIO
import com.syrorix.framework.util.Reachability

import org.json.JSONObject
import org.webrtc.PeerConnectionFactory

class ServiceManager {
    private var socketIO: SocketIO? = null
    private var videoService: VideoService? = null
    private var chatService: ChatService? = null
    private var googleMapService: GoogleMapService? = null
    private var whiteBoardService: WhiteBoardService? = null
    private var audioManager: AudioManager? = null
    /**
     * Becomes true only after the first connect callback has placed a call; release resets it, so
     * the next init reinitialises WebRTC and reconnects.
     */
    private var connected = false

    fun init(config: FaceHubConfig, setting: FaceHubSetting, context: Context, viewManager: ViewManager) {
        if (!connected) {
            // WebRTC's global factory is initialised only while not connected, that is on the
            // first init and after each release.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                    .setFieldTrials("")
                    .setEnableInternalTracer(false)
                    .createInitializationOptions()
            )
        }
        if (this.socketIO == null) this.socketIO = SocketIO(config, setting)
        // A new video service is made on every init, even when the socket is reused.
        this.videoService = VideoService(context, this.socketIO!!, config, setting)
        viewManager.bind(this.videoService!!)

        this.addHandler(config, viewManager)

        if (connected) {
            this.videoService?.call(Reachability.current(), connected)
        } else {
            this.socketIO?.connect {
                // This first call passes connected as false, because the flag is set only after
                // call returns.
                this.videoService?.call(Reachability.current(), connected)
                this.connected = true
            }
        }
        this.audioManager = AudioManager(context)
        this.audioManager?.init()
    }

    fun release(done: () -> Unit) {
        Log.d("FINISH_DBG", "ServiceManager disconnect")
        // With no video service, done runs at once, and the socket and audio teardown below still
        // run after it returns.
        if (this.videoService == null) done()
        this.videoService?.disconnect {
            Log.d("FINISH_DBG", "ServiceManager disconnect CALLBACK")
            this.videoService = null
            done()
        }
        Log.d("FINISH_DBG", "ServiceManager socketIO.dispose")
        // Disposal does not wait for the disconnect callback; it runs right after the disconnect
        // is started.
        this.socketIO?.dispose()
        this.socketIO = null

        this.connected = false

        this.audioManager?.close()
        this.audioManager = null
    }

    fun endCall(received: Boolean, done: () -> Unit) {
        Log.d("FINISH_DBG", "ServiceManager endCall")
        // Only an outgoing call that has connected is dismissed first; disconnect then runs after
        // the dismiss completes. Without a video service there is nothing to dismiss.
        if (connected && !received && this.videoService != null) {
            Log.d("FINISH_DBG", "ServiceManager endCall dismiss")
            this.videoService?.dismiss { this.afterEndCall(done) }
        } else {
            this.afterEndCall(done)
        }
    }

    private fun afterEndCall(done: () -> Unit) {
        Log.d("FINISH_DBG", "ServiceManager endCall videoService.disconnect")
        // After release (a forced reconnect) there is no video service; done runs right away.
        if (this.videoService == null) done()
        this.videoService?.disconnect {
            Log.d("FINISH_DBG", "ServiceManager endCall disconnect CALLBACK")
            this.videoService = null
            done()
        }
        Log.d("FINISH_DBG", "ServiceManager endCall socketIO.clear")
        // Unlike dispose in release, clear keeps the socket object and the connected flag, so a
        // later init calls straight away without reconnecting.
        this.socketIO?.clear()

        Log.d("FINISH_DBG", "ServiceManager endCall audioManager.close")
        this.audioManager?.close()
        this.audioManager = null
    }

    private fun addHandler(config: FaceHubConfig, viewManager: ViewManager) {
        this.videoService?.bind()
        if (config.enableGoogleMap) {
            this.googleMapService = GoogleMapService(this.socketIO!!, config)
            viewManager.bind(this.googleMapService!!)
        }
        this.chatService = ChatService(this.socketIO!!, config)
        viewManager.bind(this.chatService!!)
        this.whiteBoardService = WhiteBoardService(this.socketIO!!, config)
        viewManager.bind(this.whiteBoardService!!)

        // On a server error, video is stopped and an error is shown. The text defaults to the
        // payload's _message, and when config.cid parses as an integer it may be replaced by a
        // fixed text. For example, cid 700 falls in 500..1000 and gets the first text, and cid 49
        // gets the second. A non-numeric cid throws in parseInt, the exception is swallowed, and
        // the server text stays.
        this.socketIO?.on("message:error") { args ->
            val data = args[0] as JSONObject
            FaceHubBus.post(StopVideo())
            var error = data.optString("_message")
            try {
                val cid = Integer.parseInt(config.cid)
                if (cid in 500..1000) {
                    error = "接続されませんでした。"
                }
                if (cid == 9 || cid == 49 || cid == 59 || cid == 69) {
                    error = "呼出に応答しませんでした"
                }
            } catch (ex: Exception) { }

            FaceHubBus.post(ShowError(error))
        }

    }

    /**
     * The event only triggers the switch; its content is not read.
     */
    @Suppress("UNUSED_PARAMETER")
    fun switchCamera(e: SwitchCamera) {
        this.videoService?.switchCamera()
    }

    fun onCall() {
        this.videoService?.onCall()
    }
}
