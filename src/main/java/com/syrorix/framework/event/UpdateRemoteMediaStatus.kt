/*
 * Remote video and audio state event for the stream at index; a size counts only when both
 * dimensions exceed zero.
 */
package com.syrorix.framework.event

import android.graphics.Point

data class UpdateRemoteMediaStatus(val videoStatus: Boolean, val audioStatus: Boolean, val videoSize: Point, val index: Int = 0) {

    fun hasVideoSize(): Boolean = videoSize.x > 0 && videoSize.y > 0
}
