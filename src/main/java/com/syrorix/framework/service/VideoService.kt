/*
 * Fronts video calls by passing work to one of three IVideoService implementations, chosen by
 * config.callType through mainIndex. All three are built when the object is created, but only the
 * chosen one is bound, called and used to set the socket's current path. Local media, screen
 * sharing, quality and rotation requests go to that service's current local media. bind registers
 * socket handlers that reconnect remote media after the peer stops video or sharing, then binds
 * the capture, lock and grid helpers. disconnect shuts down every service and releases the shared
 * RtcPeer and GL state only after the last one reports back.
 */
package com.syrorix.framework.service

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.util.Log
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.event.ChangeLocalVideoQuality
import com.syrorix.framework.event.SendMediaStatus
import com.syrorix.framework.event.ShowAlert
import com.syrorix.framework.event.Termination
import com.syrorix.framework.ext.merge
import com.syrorix.framework.model.VideoQuality
import com.syrorix.framework.service.video.IVideoService
import com.syrorix.framework.service.video.o2o.One2One
import com.syrorix.framework.service.video.room.RoomAgent
import com.syrorix.framework.service.video.room.RoomUser
import com.syrorix.framework.socket.SocketIO
import com.syrorix.framework.util.GL
import com.syrorix.framework.util.Reachability
import com.syrorix.framework.webrtc.CallStatus
import com.syrorix.framework.webrtc.Media
import com.syrorix.framework.webrtc.RemoteMedia
import com.syrorix.framework.webrtc.RtcPeer
import org.json.JSONObject
import org.webrtc.CameraEnumerationAndroid
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * ビデオ通話に関する処理を提供する
 *
 * @property context Context
 * @property socket SocketIO
 * @property config FaceHubConfig
 */
class VideoService(
    val context: Context,
    val socket: SocketIO,
    val config: FaceHubConfig,
    val setting: FaceHubSetting
) {
    init {
        // Each Media reads the default as it is made, so it is set before the services make theirs.
        Media.setDefaultScalingType(config.isFitRemoteVideo)
    }

    /**
     * All three services are created whatever the call type, and disconnect waits for each of
     * them; their order here must match the indexes returned by mainIndex.
     */
    private val services: ArrayList<IVideoService> = arrayListOf(
        One2One(context, socket, config, setting),
        RoomUser(context, socket, config, setting),
        RoomAgent(context, socket, config, setting)
    )
    var captureService: CaptureService = CaptureService(this, socket, config)
    private var lockService: LockService = LockService(socket)
    private var gridService: GridService = GridService(socket)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block runs
     * after services exists, and mainService can index into it.
     */
    init {
        socket.setCurrent(mainService().ioPath())
    }

    /**
     * These delegates act on whatever local media the selected service currently returns, so they
     * follow it if that media changes.
     */
    fun toggleEnableVideo() = mainService().currentLocalMedia().toggleVideoStatus()
    fun toggleEnableAudio() = mainService().currentLocalMedia().toggleAudioStatus()
    fun switchCamera() = mainService().currentLocalMedia().switchCamera()

    /**
     * One2One checks isCapturing(), the room services their sender's capturing (a refused
     * permission leaves a sender that never captured).
     */
    fun switchScreenShare(activity: Activity) = mainService().let { s ->
        if (s is One2One) {
            if (!s.desktopSharing.isCapturing())
                s.desktopSharing.start(activity)
            else s.desktopSharing.stop()
        } else if (s is RoomAgent) {
            // A null sender counts as not capturing, so this branch calls start rather than stop.
            if (s.desktopSharing.sender?.capturing != true)
                s.desktopSharing.start(activity)
            else s.desktopSharing.stop()
        } else if (s is RoomUser) {
            if (s.desktopSharing.sender?.capturing != true)
                s.desktopSharing.start(activity)
            else s.desktopSharing.stop()
        }
    }

    fun toggleLight() = mainService().currentLocalMedia().toggleLight()
    fun reconnectLocalMedia() = mainService().currentLocalMedia().reconnect()
    fun changeLocalVideoQuality(e: ChangeLocalVideoQuality) =
        mainService().currentLocalMedia().changeQuality(e)

    fun getLocalVideoSupportFormats(): List<CameraEnumerationAndroid.CaptureFormat> =
        mainService().currentLocalMedia().getSupportedFormats()
    fun getLocalVideoCurrentQuality(): VideoQuality = mainService().currentLocalMedia().getCurrentQuality()
    fun changeRotate(rotate: Int) = mainService().currentLocalMedia().changeRotate(rotate)
    fun getRotatedVideoSize(): Point = mainService().currentLocalMedia().getRotatedVideoSize()

    /**
     * Works on a background thread after a 100 ms pause, so the socket callback returns at once;
     * unlike reconnectRemoteMedia, it does not check the call status first.
     */
    private fun remoteMediaReconnect() {
        thread {
            Thread.sleep(100)
            currentRemoteMedias().forEach { it.reconnect() }
        }
    }

    /**
     * The new scaling takes effect only through the reconnect below, which does nothing unless the
     * call is InCall.
     */
    fun toggleRemoteMediaScalingType() {
        currentRemoteMedias().forEach {
            it.toggleScalingType()
        }
        reconnectRemoteMedia()
    }

    fun reconnectRemoteMedia() {
        if (mainService().callStatus() != CallStatus.InCall) return

        currentRemoteMedias().forEach {
            it.reconnect()
        }
    }

    fun bind() {
        mainService().bind()

        socket.on("video:stop") { remoteMediaReconnect() }
        // Besides reconnecting, this tells the user through a snackbar that config.peer ended the
        // call.
        socket.on("room:stop") {
            remoteMediaReconnect()
            FaceHubBus.post(ShowAlert.snackbar("${config.peer}が通話終了しました"))
        }
        socket.on("message:desktopSharingStop") { remoteMediaReconnect() }
        socket.on("room:desktopSharingStop") { remoteMediaReconnect() }

        captureService.bind()
        lockService.bind()
        gridService.bind()
    }

    /**
     * Each service's callback increments the counter, and cleanup runs once, on the callback that
     * brings it to services.size (three); if any service never calls back, done is never invoked.
     * AtomicInteger keeps the count correct if the callbacks arrive on different threads.
     */
    fun disconnect(done: () -> Unit) {
        Log.d("FINISH_DBG", "VideoService relase")
        val count = AtomicInteger(0)
        services.forEach { service ->
            service.disconnect {
                Log.d("FINISH_DBG", "VideoService disconnect CALLBACK CALLED")
                if (count.addAndGet(1) == services.size) {
                    Log.d("FINISH_DBG", "VideoService relase RtcPeer.dispose")
                    RtcPeer.dispose()
                    Log.d("FINISH_DBG", "VideoService relase GL.dispose")
                    GL.dispose()
                    done.invoke()
                }
            }
        }
    }

    /**
     * The event is dropped when it is not valid for the current call status; otherwise it is
     * emitted under "message:" plus its id.
     */
    fun on(e: SendMediaStatus) {
        if (!e.isValid(mainService().callStatus())) return
        val data = JSONObject().apply {
            put("_prefix", "message:")
            put("_id", e.id)
            put("_from", config.name)
            put("_to", config.peer)
            put("_hasVideo", e.video)
            put("_hasAudio", e.audio)

            // The size is left out only when both sides are zero; a size of (0, 480) is still
            // sent, with a width of 0.
            if (e.videoSize.x != 0 || e.videoSize.y != 0) {
                put("_videoWidth", e.videoSize.x)
                put("_videoHeight", e.videoSize.y)
            }

            // The extra fields from the event are merged in after the fixed ones.
            merge(e.append)
        }
        socket.emit("message:${e.id}", data)

    }

    fun dismiss(cb: () -> Unit) = mainService().dismiss(cb)

    fun call(networkState: Reachability.NetworkState, connected: Boolean) =
        mainService().registerSession(networkState, connected)

    fun currentRemoteMedias(): List<RemoteMedia> = mainService().currentRemoteMedias()

    /**
     * This when covers every call type, and each index must line up with the order of the services
     * list.
     */
    private fun mainIndex(): Int = when (config.callType) {
        FaceHubConfig.CallType.One2One -> 0
        FaceHubConfig.CallType.RoomUser -> 1
        FaceHubConfig.CallType.RoomAgent -> 2
    }

    fun mainService(): IVideoService = services[mainIndex()]

    /**
     * With the termination hook enabled, the app is asked to confirm; otherwise it finishes
     * straight away.
     */
    fun terminate() {
        if (setting.enableTerminationHook)
            FaceHubBus.post(Termination.Confirm())
        else
            FaceHubBus.post(Termination.finish())
    }

    fun onCall() = mainService().onCall()
}
