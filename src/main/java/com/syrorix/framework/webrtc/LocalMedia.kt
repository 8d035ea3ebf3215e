/*
 * Owns the local camera and microphone side of a WebRTC call: createStream picks a camera
 * enumerator, opens a capturer (front-facing first), starts capture into a video source and adds
 * video and audio tracks to the peer connection. Camera events reach a handler that reads the real
 * capture size by reflection into videoSize and signals readiness once. Camera switching, torch
 * control, quality changes and mute toggles act on that capturer and source, and each state change
 * is posted on FaceHubBus. Teardown is two-step: release stops capture, and the camera-closed
 * event finishes disposal through afterVideoCapturerDisposed.
 */
package com.syrorix.framework.webrtc

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Point
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.util.Log
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.event.ChangeLocalVideoQuality
import com.syrorix.framework.event.ConnectToLocalVideoTrack
import com.syrorix.framework.event.DoneSwitchCamera
import com.syrorix.framework.event.SendMediaStatus
import com.syrorix.framework.event.ShowError
import com.syrorix.framework.event.UpdateLocalMediaStatus
import com.syrorix.framework.ext.isValid
import com.syrorix.framework.model.VideoQuality
import com.syrorix.framework.util.GL
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerationAndroid
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import java.lang.reflect.Field

class LocalMedia : Media() {
    enum class Quality {
        Normal,
        Low
    }

    /**
     * Set only by videoConstraints and changeQuality; createVideoTrack does not update it, so
     * getCurrentQuality reports the last quality passed through those two methods.
     */
    private var currentVideoQuality : VideoQuality = VideoQuality.empty()
    private var quality = Quality.Normal
    private var videoCapturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var added = false
    /**
     * Non-null only between release and the end of afterVideoCapturerDisposed; its presence is
     * what lets a camera-closed event trigger disposal.
     */
    private var releasedCallback : (()->Unit) ? = null
    /**
     * 初期化完了
     */
    var createdCamera = false
    /**
     * Assigned in createCapturer; updateCameraType and getSupportedFormats throw if they run
     * before createStream.
     */
    private lateinit var cameraEnumerator: CameraEnumerator

    /**
     * The capturer must exist before createVideoTrack, which initializes and starts it. Both
     * tracks join the same stream id, and each track is only created when its enable flag is set.
     */
    fun createStream(context: Context, factory: PeerConnectionFactory, peerConnection: PeerConnection, videoQuality: VideoQuality, initializedCamera:()->Unit) {
        val ids  = listOf("ARDAMS")
        if(canUseCamera2()) {
            createCapturer(Camera2Enumerator(context), initializedCamera)
        } else {
            createCapturer(Camera1Enumerator(false), initializedCamera)
        }
        if(enableVideo) {
            videoTrack = createVideoTrack(context, factory, videoQuality)
            peerConnection.addTrack(videoTrack, ids)
            reconnect()

            updateMediaStatus()
        }
        if(enableAudio) {
            audioSource = factory.createAudioSource(audioConstraints())
            audioTrack = factory.createAudioTrack("ARDAMSa0", audioSource)
            peerConnection.addTrack(audioTrack, ids)
        }
    }

    /**
     * Records the first front-facing and first back-facing device names, which switchCamera later
     * uses to accept or reject the camera it lands on.
     */
    private fun createCapturer(enumerator: CameraEnumerator, initializedCamera:()->Unit) {
        cameraEnumerator = enumerator

        for(n in enumerator.deviceNames) {
            enumerator.getSupportedFormats(n)

            // An empty name means no camera of that facing has been found yet, so only the first
            // match is kept.
            if(frontCameraName == "" && enumerator.isFrontFacing(n)) {
                frontCameraName = n
            }
            if(rearCameraName == "" && enumerator.isBackFacing(n)) {
                rearCameraName = n
            }
        }
        val handler = object: CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraFreezed(cameraName:String?) {
                Log.i("CAMERA_STATUS", "onCameraFreezed: $cameraName")
            }
            override fun onCameraError(cameraName:String?) {
                Log.i("CAMERA_STATUS", "onCameraError: $cameraName")
                FaceHubBus.post(ShowError("カメラの起動に失敗しました。"))
            }
            override fun onCameraOpening(cameraName:String?) {
                Log.i("CAMERA_STATUS", "onCameraOpening: $cameraName")
            }

            // Reads the format the session actually opened with, which can differ from the size
            // requested in startCapture, then fires and clears the pending size callback so it
            // runs once.
            override fun onFirstFrameAvailable() {
                Log.i("CAMERA_STATUS", "onFirstFrameAvailable")
                if(canUseCamera2()) {
                    val session = getCamera2Session()
                    val f: Field = session.javaClass.getDeclaredField("captureFormat")
                    f.isAccessible = true
                    val v = f.get(session) as CameraEnumerationAndroid.CaptureFormat
                    videoSize.x = v.width
                    videoSize.y = v.height
                    videoSizeAvailableCb ?.invoke()
                    videoSizeAvailableCb = null
                } else {
                    val session = getCamera1Session()
                    val f: Field = session.javaClass.getDeclaredField("captureFormat")
                    f.isAccessible = true
                    val v = f.get(session) as CameraEnumerationAndroid.CaptureFormat
                    videoSize.x = v.width
                    videoSize.y = v.height
                    videoSizeAvailableCb ?.invoke()
                    videoSizeAvailableCb = null
                }
                // initializedCamera runs only on the first frame of the first camera; frames after
                // later switches only refresh videoSize.
                if(!createdCamera) {
                    initializedCamera()
                }
                createdCamera = true
            }

            override fun onCameraClosed() {
                Log.i("CAMERA_STATUS", "onCameraClosed")
                afterVideoCapturerDisposed()
            }

            override fun onCameraDisconnected() {
                Log.i("CAMERA_STATUS", "onCameraDisconnected")
            }
        }

        // Front-facing devices are tried first, then every other device. currentCamera is set
        // before the null check, so it names the last device tried even when creation fails.
        for(n in enumerator.deviceNames) {
            if (enumerator.isFrontFacing(n)) {
                videoCapturer = enumerator.createCapturer(n, handler)
                currentCamera = n
                if(videoCapturer != null) {
                    return
                }
            }
        }
        for(n in enumerator.deviceNames) {
            if (!enumerator.isFrontFacing(n)) {
                videoCapturer = enumerator.createCapturer(n, handler)
                currentCamera = n
                if(videoCapturer != null) {
                    return
                }
            }
        }
    }

    var videoSizeAvailableCb: (()->Unit)?= null
    /**
     * Runs cb at once if a valid size is already known; otherwise stores it, replacing any
     * callback still waiting, so only the latest registration fires.
     */
    fun setVideoSizeAvailableCallback(cb:()->Unit) {
        if(videoSize.isValid()) {
            cb()
            return
        }
        videoSizeAvailableCb = cb
    }

    private fun createVideoTrack(context:Context, factory:PeerConnectionFactory, videoQuality: VideoQuality): VideoTrack {
        // Fallback used when the caller's videoQuality is invalid: Normal gives 640x480 at 30 fps,
        // Low gives 320x240 at 6 fps. This local shadows the quality field.
        val quality = when(quality){
            Quality.Normal ->  VideoQuality(640, 480, 30)
            Quality.Low -> VideoQuality(320, 240, 6)
        }
        val q = if(videoQuality.isValid()) {
            videoQuality
        } else quality
        surfaceTextureHelper = SurfaceTextureHelper.create("vcthread", GL.context())
        videoSource = factory.createVideoSource(false)
        // With no capturer the track is still created, but nothing is captured into its source.
        videoCapturer?.let { capturer ->
            capturer.initialize(surfaceTextureHelper, context, videoSource!!.capturerObserver)
            capturer.startCapture(q.width, q.height, q.fps)
        }
        videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource)
        videoTrack?.setEnabled(true)
        videoTrack?.addSink(renderer)

        return videoTrack!!
    }

    var type = DoneSwitchCamera.front
    private var frontCameraName = ""
    private var rearCameraName = ""
    private lateinit var currentCamera:String
    /**
     * Advances currentCamera to the next device in enumerator order, wrapping around. Example:
     * devices ["0","1"] with current "1" gives p = 1, then 2, which wraps to 0, so current becomes
     * "0". A name not in the list leaves p at -1, which becomes 0, the first device.
     */
    fun updateCameraType() {
        var p = -1
        for((i, n) in cameraEnumerator.deviceNames.withIndex()) {
            if(n == currentCamera) {
                p = i
                break
            }
        }
        p ++
        if(cameraEnumerator.deviceNames.size <= p) {
            p = 0
        }
        currentCamera = cameraEnumerator.deviceNames[p]
        type = if (cameraEnumerator.isFrontFacing(currentCamera)) DoneSwitchCamera.front else DoneSwitchCamera.rear
    }

    /**
     * Uses videoQuality when valid, else the fallback, and records the choice as the current
     * quality. The result is upper bounds for width, height and frame rate, all mandatory.
     */
    fun videoConstraints(videoQuality: VideoQuality, fallbackVideoQuality: VideoQuality) : MediaConstraints {
        val vq = if(videoQuality.isValid()) videoQuality else fallbackVideoQuality
        currentVideoQuality = vq
        val result = MediaConstraints()
        result.mandatory.add(MediaConstraints.KeyValuePair("maxWidth", vq.width.toString()))
        result.mandatory.add(MediaConstraints.KeyValuePair("maxHeight", vq.height.toString()))
        result.mandatory.add(MediaConstraints.KeyValuePair("maxFrameRate", vq.fps.toString()))
        return result
    }

    /**
     * Turns on echo cancellation, auto gain, high-pass filtering and noise suppression for the
     * microphone source.
     */
    private fun audioConstraints() : MediaConstraints {
        val result = MediaConstraints()
        result.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        result.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        result.mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        result.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        return result
    }

    private var switching = false
    fun switchCamera(cb:(()->Unit)? = null, nestedCall:Boolean = false) {
        // switching blocks a new switch while one is in progress. The retry from onCameraSwitchDone
        // passes nestedCall = true to get past it.
        if(!nestedCall && switching) {
            return
        }
        switching = true
        (videoCapturer as CameraVideoCapturer).switchCamera(object: CameraVideoCapturer.CameraSwitchHandler {
            // Clears the flag so a later switch can start; cb is not run and nothing is posted on
            // error.
            override fun onCameraSwitchError(error: String?) {
                switching = false
            }

            // The succeeded flag is not checked; the result is judged only by whether the new
            // currentCamera is one of the two recorded names.
            override fun onCameraSwitchDone(succeeded: Boolean) {
                // The camera just opened has its torch off.
                lightOn = false
                updateCameraType()
                // frontとrearのセットに含まれるかどうか不明なカメラになるバグがある。その場合は、再度切り替える。
                if(frontCameraName != currentCamera && rearCameraName != currentCamera) {
                    switchCamera(cb, true)
                } else {
                    switching = false
                    cb?.invoke()
                    // Posts the new front/rear type so listeners can react to the finished switch.
                    FaceHubBus.post(type)
                }
            }
        })
    }

    private var lightOn = false
    /**
     * From the front camera, the torch is tried only after switching away; from any other camera
     * it is toggled in place.
     */
    fun toggleLight() {
        if(type == DoneSwitchCamera.front) {
            switchCamera({
                if(!toggleLightInternal()) {
                    // 切り替え後のカメラでも点灯できなかったので、カメラを元に戻す
                    switchCamera({}, false)
                }
            }, false)
        } else {
            toggleLightInternal()
        }
    }

    /**
     * Returns whether the torch state was changed. In the Camera1 path, lightOn flips only after a
     * torch-capable camera accepts the new flash mode; with no torch support both lightOn and the
     * camera stay unchanged and false is returned.
     */
    private fun toggleLightInternal() : Boolean {
        if(canUseCamera2()) {
            val manager = getV2CameraManager()
            lightOn = !lightOn
            manager.setTorchMode(getV2CameraId(), lightOn)
            return true
        } else {
            val camera = getV1Camera()
            val param = camera.getParameters()
            val supported = param.getSupportedFlashModes()
            if (supported != null && supported.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                if(lightOn) {
                    param.flashMode = Camera.Parameters.FLASH_MODE_OFF
                } else {
                    param.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                }
                lightOn = !lightOn
                camera.setParameters(param)
                return true
            }
        }
        return false
    }

    /**
     * Goes through toggleLight, so the same front-camera switching rules apply.
     */
    private fun turnOffLight() {
        if(lightOn) {
            toggleLight()
        }
    }

    /**
     * Video teardown is deferred: stopCapture closes the camera, and onCameraClosed then calls
     * afterVideoCapturerDisposed, which disposes the video objects and runs done. With no
     * capturer, or no video track (capture never started, so no close follows), done runs at once.
     */
    fun release(done: () -> Unit) {
        val vc = videoCapturer
        if(vc == null) {
            done()
            return
        }
        turnOffLight()
        audioSource?.dispose()
        audioSource = null
        releasedCallback = done
        vc.stopCapture()
        if(videoTrack == null) {
            afterVideoCapturerDisposed()
        }
    }

    /**
     * Returns at once unless release has stored a callback, so a camera close not started by
     * release leaves every object in place.
     */
    fun afterVideoCapturerDisposed() {
        if(releasedCallback == null) {
            return
        }

        videoCapturer?.dispose()
        videoCapturer = null

        videoSource?.dispose()
        videoSource = null

        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null

        videoTrack = null
        audioTrack = null

        releasedCallback?.invoke()
        releasedCallback = null
    }

    /**
     * Without a video track the flag is returned unchanged. Otherwise the order is: flip the flag,
     * send the new status to the remote side, post the local status, then enable or disable the
     * track.
     */
    fun toggleVideoStatus() : Boolean {
        if(videoTrack == null) {
            return enableVideo
        }
        enableVideo = !enableVideo

        sendStatus()

        updateMediaStatus()

        videoTrack?.setEnabled(enableVideo)
        return enableVideo
    }

    /**
     * Same sequence as toggleVideoStatus, applied to the audio track.
     */
    fun toggleAudioStatus() : Boolean {
        if(audioTrack == null) {
            return enableAudio
        }
        enableAudio = !enableAudio
        sendStatus()

        updateMediaStatus()

        audioTrack?.setEnabled(enableAudio)
        return enableAudio
    }

    private fun updateMediaStatus() {
        FaceHubBus.post(UpdateLocalMediaStatus(enableVideo, enableAudio))
    }

    /**
     * At 90 the reported size swaps width and height; any other value reports the capture size as
     * is.
     */
    private var rotate = 90
    fun changeRotate(r:Int) {
        rotate = r
        sendStatus(CallStatus.InCall)
    }

    /**
     * Example: a 640x480 capture at rotation 90 reports 480x640. For other rotations the videoSize
     * object itself is returned, not a copy.
     */
    fun getRotatedVideoSize() : Point {
        return if (rotate == 90) {
            Point(videoSize.y, videoSize.x)
        } else videoSize
    }

    private fun sendStatus(s:CallStatus? = null) {
        FaceHubBus.post(SendMediaStatus("mediaStatus", enableVideo, enableAudio, getRotatedVideoSize()).only(s))
    }

    fun sendStatus(id:String, append: JSONObject? = null) {
        FaceHubBus.post(SendMediaStatus(id, enableVideo, enableAudio, getRotatedVideoSize(), append))
    }

    /**
     * Width and height are added only when at least one is non-zero, so a size not yet known from
     * the first frame is left out.
     */
    fun mediaStatus() : JSONObject {
        val result = JSONObject()
        result.put("_hasVideo", enableVideo)
        result.put("_hasAudio", enableAudio)
        val size = getRotatedVideoSize()
        if(size.x != 0 || size.y != 0) {
            result.put("_videoWidth", size.x)
            result.put("_videoHeight", size.y)
        }
        return result
    }

    fun reconnect() {
        FaceHubBus.post(ConnectToLocalVideoTrack(renderer, scalingType, type))
    }

    /**
     * Reads the non-public currentSession field from the capturer's superclass by reflection;
     * throws if the capturer is null, the field is absent, or no session is open.
     */
    fun getCamera1Session() : Any {
        val session = videoCapturer!!.javaClass.superclass.getDeclaredField("currentSession")
        session.isAccessible = true
        return session.get(videoCapturer)!!
    }

    /**
     * Reaches the android.hardware.Camera held by the current session through its non-public
     * camera field.
     */
    private fun getV1Camera() : Camera {
        val session = getCamera1Session()
        val cf = session.javaClass.getDeclaredField("camera")
        cf.isAccessible = true
        return cf.get(session)!! as Camera
    }

    private fun getV1CameraIndex() : Int {
        val session = getCamera1Session()
        val f = session.javaClass.getDeclaredField("cameraId")
        f.isAccessible = true
        return f.get(session) as Int
    }

    fun getCamera2Session() : Any {
        val session = videoCapturer!!.javaClass.superclass.getDeclaredField("currentSession")
        session.isAccessible = true
        return session.get(videoCapturer)!!
    }

    /**
     * Reads the CameraManager held by the current Camera2 session through reflection.
     */
    @TargetApi(21)
    private fun getV2CameraManager() : CameraManager {
        val session = getCamera2Session()
        val cf = session.javaClass.getDeclaredField("cameraManager")
        cf.isAccessible = true
        return cf.get(session)!! as CameraManager
    }

    private fun getV2CameraId() : String {
        val session = getCamera2Session()
        val cf = session.javaClass.getDeclaredField("cameraId")
        cf.isAccessible = true
        return cf.get(session)!! as String
    }

    /**
     * Asks the video source to adapt its output frames to the new size and rate without restarting
     * the camera; an invalid quality is ignored.
     */
    fun changeQuality(e:ChangeLocalVideoQuality) {
        if(e.quality.isValid()) {
            videoSource?.adaptOutputFormat(e.quality.width, e.quality.height, e.quality.fps)
            currentVideoQuality = e.quality
        }
    }

    /**
     * Returns false, so createStream uses Camera1Enumerator and each method that checks this takes
     * its Camera1 branch.
     */
    fun canUseCamera2(): Boolean {
        return false
    }

    /**
     * Lists the formats of the camera currently in use according to updateCameraType, not
     * necessarily the one first opened.
     */
    fun getSupportedFormats(): List<CameraEnumerationAndroid.CaptureFormat> {
        return cameraEnumerator.getSupportedFormats(currentCamera)
    }

    fun getCurrentQuality(): VideoQuality {
        return currentVideoQuality
    }
}
