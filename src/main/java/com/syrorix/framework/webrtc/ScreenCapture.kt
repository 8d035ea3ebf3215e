/*
 * Captures the device screen as a local WebRTC video stream once the user grants media projection
 * permission. start registers with the event bus, picks a video quality and launches the system
 * permission dialog. The result comes back as a ReceiveActivityResult event, which on handles by
 * building the capturer, posting state and alerts, and invoking the stored callback. createStream
 * then feeds the capturer into a video source and track, addStream attaches that stream to a peer
 * connection, and stop or release tear capture down.
 */
package com.syrorix.framework.webrtc

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.event.ChangeScreenCaptureState
import com.syrorix.framework.event.ReceiveActivityResult
import com.syrorix.framework.event.ShowAlert
import com.syrorix.framework.model.VideoQuality
import com.syrorix.framework.util.GL
import com.squareup.otto.Subscribe
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.Size
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource

class ScreenCapture {
    private var capturer: ScreenCapturerAndroid? = null
    var stream: MediaStream? = null
    private var added: Boolean = false
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    var callback: () -> Unit = {}
    private var videoQuality = VideoQuality.empty()

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun start(activity: Activity, config: FaceHubConfig, supportedFormats: List<CameraEnumerationAndroid.CaptureFormat>, callback: () -> Unit) {
        FaceHubBus.register(this);
        FaceHubBus.post(ChangeScreenCaptureState.START)

        // The quality falls back in order: the desktop-share setting, then the general company
        // setting, then a value derived from the screen and the supported formats.
        videoQuality = config.companyConfig.desktopShareVideoQuality
        if (!videoQuality.isValid()) {
            if (config.companyConfig.videoQuality.isValid()) {
                videoQuality = config.companyConfig.videoQuality
            } else {
                val display = activity.windowManager.defaultDisplay
                val screenResolution = Point()
                display.getSize(screenResolution)
                val sizes = supportedFormats.map { f -> Size(f.width, f.height) }
                // Targets half the screen size, so a 1080x1920 display asks for the supported size
                // closest to 540x960.
                val vs = CameraEnumerationAndroid.getClosestSupportedSize(sizes, screenResolution.x / 2, screenResolution.y / 2)
                val rs = supportedFormats.map { f -> f.framerate }
                val fps = CameraEnumerationAndroid.getClosestSupportedFramerateRange(rs, 20)
                // Framerate ranges are stored in thousandths of a frame per second, so a range max
                // of 30000 gives 30 fps.
                videoQuality = VideoQuality(vs.width, vs.height, fps.max / 1000)
            }
        }

        val projectionManager = activity.application.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Request code 3 identifies the screen capture permission result
        activity.startActivityForResult(projectionManager.createScreenCaptureIntent(), ReceiveActivityResult.ID.CAPTURE_PERMISSION)

        // The callback runs later, in on, after the permission dialog returns a granted result.
        this.callback = callback
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun stop() {
        capturer?.stopCapture()
        capturer = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        FaceHubBus.post(ShowAlert.snackbar("画面共有を終了しました"))
        FaceHubBus.post(ChangeScreenCaptureState.INACTIVE)
        FaceHubBus.unregister(this)
    }

    fun createStream(context: Context, factory: PeerConnectionFactory) {
        //Stream
        stream = factory.createLocalMediaStream("ARDAMS_SS")

        //Source
        videoSource = factory.createVideoSource(true)

        // The capturer exists only after permission was granted, so calling this earlier yields a
        // stream and track that no capturer feeds.
        capturer?.let {
            surfaceTextureHelper = SurfaceTextureHelper.create("vcthread", GL.context())
            // videoSource was assigned a few lines above, so the non-null assertion holds here.
            it.initialize(surfaceTextureHelper, context, videoSource!!.capturerObserver)
        }

        capturer?.startCapture(videoQuality.width, videoQuality.height, videoQuality.fps)

        //Track
        val videoTrack = factory.createVideoTrack("ARDAMS_SSv0", videoSource)
        stream!!.addTrack(videoTrack)
    }

    fun addStream(peerConnection: PeerConnection?) {
        // Nothing can be added until createStream has built the stream.
        if (stream == null) {
            return
        }
        // A stream is added to a peer connection at most once per ScreenCapture; without a
        // connection nothing is added, so a later call with one still adds it.
        if (added || peerConnection == null) {
            return
        }
        added = true
        peerConnection?.addStream(stream)
    }

    fun release() {
        // Only the capture resources are cleared; stream and added keep their values.
        if (stream == null) {
            return
        }

        capturer?.stopCapture()
        capturer?.dispose()
        videoSource?.dispose()
        surfaceTextureHelper?.dispose()

        capturer = null
        videoSource = null
        surfaceTextureHelper = null
    }

    @Subscribe
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun on(e: ReceiveActivityResult) {
        // Every activity result is posted on the bus, so results for other request codes are
        // ignored.
        if (e.requestCode != ReceiveActivityResult.ID.CAPTURE_PERMISSION) {
            return
        }
        // A refused permission ends the session here and undoes the bus registration made in
        // start.
        if (e.resultCode != Activity.RESULT_OK) {
            FaceHubBus.post(ShowAlert.snackbar("画面共有を開始できませんでした"))
            FaceHubBus.post(ChangeScreenCaptureState.INACTIVE)
            FaceHubBus.unregister(this);
            return
        }
        // e.data is the granted permission intent, which the capturer uses to obtain the media
        // projection.
        this.capturer = ScreenCapturerAndroid(e.data, object : MediaProjection.Callback() {
            override fun onStop() {
            }
        })
        FaceHubBus.post(ShowAlert.snackbar("画面共有を開始しました"))
        FaceHubBus.post(ChangeScreenCaptureState.ACTIVE)
        callback()
    }

    companion object {
        /**
         * Media projection needs API 21, which is why the members above carry TargetApi for
         * Lollipop.
         */
        fun canScreenCapture(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        }
    }
}
