/*
 * Holds per-stream media settings (track, audio/video flags, proxy renderer, size, scaling mode),
 * with the initial scaling mode taken from a shared companion value.
 */
package com.syrorix.framework.webrtc

import android.graphics.Point
import org.webrtc.RendererCommon.ScalingType
import org.webrtc.VideoTrack

open class Media {
    var index: Int = 0
    var videoTrack: VideoTrack? = null
    var enableVideo: Boolean = true
    var enableAudio: Boolean = true
    var renderer: ProxyRenderer = ProxyRenderer()
    var videoSize: Point = Point(0, 0)
    /**
     * Read once at construction, so setDefaultScalingType affects only instances created
     * afterwards.
     */
    var scalingType: ScalingType = defaultScalingType

    companion object {
        var defaultScalingType: ScalingType = ScalingType.SCALE_ASPECT_FIT

        fun setDefaultScalingType(fit: Boolean) {
            defaultScalingType = if (fit) ScalingType.SCALE_ASPECT_FIT else ScalingType.SCALE_ASPECT_FILL
        }
    }
}
