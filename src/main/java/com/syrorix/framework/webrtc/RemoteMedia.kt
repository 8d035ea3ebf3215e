/*
 * Manages the receiving side of a call for one index. It builds offer constraints from the enable
 * flags, connects the first remote video track to the proxy renderer, and posts renderer and
 * status events tagged with that index. reconnect posts the same renderer with the current scaling
 * type, for example after toggleScalingType.
 */
package com.syrorix.framework.webrtc

import android.os.Handler
import android.os.Looper
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.event.ConnectToRemoteVideoTrack
import com.syrorix.framework.event.UpdateRemoteMediaStatus
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.RendererCommon.ScalingType

class RemoteMedia: Media() {
    /**
     * 映像・音声の受信有無を指定した Offer 用の制約を返す
     */
    fun defaultOfferConstraints(): MediaConstraints {
        // Constraint values are strings, so the flags become "true" or "false"; enableVideo=false
        // gives OfferToReceiveVideo=false.
        val videoConstraintsString = if (enableVideo) "true" else "false"
        val audioConstraintsString = if (enableAudio) "true" else "false"
        return MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", videoConstraintsString))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", audioConstraintsString))
        }
    }

    fun setStream(stream: MediaStream?) {
        // A null stream returns without posting any event.
        stream ?: return

        // 動画無いなら表示要素には何もしない
        if (stream.videoTracks.isEmpty()) {
            return
        }

        // Track hookup and both events run later on the main thread, not before this method
        // returns, and after the bus's posts from other threads made before (the index's status).
        Handler(Looper.getMainLooper()).post {
            // Only the first video track is used; any others in the stream are ignored.
            videoTrack = stream.videoTracks[0]
            videoTrack?.addSink(renderer)

            FaceHubBus.post(ConnectToRemoteVideoTrack(renderer, scalingType, index))
            FaceHubBus.post(UpdateRemoteMediaStatus(enableVideo, enableAudio, videoSize, index))
        }
    }

    fun updateMediaStatus(enableVideo: Boolean, enableAudio: Boolean, width: Int, height: Int) {
        // MediaStatusの更新
        this.enableVideo = enableVideo
        this.enableAudio = enableAudio
        // A 0x0 size keeps the previous videoSize: (0,0) after (640,480) still reports 640x480,
        // while any nonzero dimension replaces both values.
        if (width != 0 || height != 0) {
            videoSize.x = width
            videoSize.y = height
        }
        FaceHubBus.post(UpdateRemoteMediaStatus(enableVideo, enableAudio, videoSize, index))
    }

    fun reconnect() {
        FaceHubBus.post(ConnectToRemoteVideoTrack(renderer, scalingType, index))
    }

    fun toggleScalingType() {
        scalingType = if (scalingType == ScalingType.SCALE_ASPECT_FIT)
            ScalingType.SCALE_ASPECT_FILL else ScalingType.SCALE_ASPECT_FIT
    }

    fun release() {

    }
}
