/*
 * Forwards each incoming video frame to every sink in a list that can change while frames arrive;
 * all methods lock the same instance, so a frame is never delivered while the list is being
 * modified. With no sinks, frames are logged and dropped.
 */
package com.syrorix.framework.webrtc

import com.syrorix.framework.util.Utils
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * 用于动态添加／删除VideoSink，并将帧转发给所有目标。
 */
class ProxyRenderer: VideoSink {
    @Synchronized
    override fun onFrame(frame: VideoFrame) {
        if (target.isEmpty()) {
            Utils.debug("Dropping frame in proxy because target is null.")
            return
        }

        target.forEach {
            it.onFrame(frame)
        }
    }

    @Synchronized
    fun addTarget(target: SurfaceViewRenderer) {
        // Duplicate adds are ignored, so a sink receives each frame only once.
        if (!this.target.contains(target)) {
            this.target.add(target)
        }
    }

    @Synchronized
    fun clearTarget() {
        target.clear()
    }

    @Synchronized
    fun removeTarget(target: SurfaceViewRenderer) {
        this.target.remove(target)
    }

    private val target = ArrayList<VideoSink>()
}
