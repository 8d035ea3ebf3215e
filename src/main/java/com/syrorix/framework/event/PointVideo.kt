/*
 * Holds a point within a frame of width by height and rescales it to a view.
 */
package com.syrorix.framework.event

import android.graphics.Point

data class PointVideo(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
) {
    // relative points on video
    fun point(viewSize: Point): Point {
        // Example: x=50, width=100 and a view width of 1080 give 540.
        return Point(
            (x.toFloat() / width * viewSize.x).toInt(),
            (y.toFloat() / height * viewSize.y).toInt()
        )
    }

    companion object {
        fun disable() = PointVideo(-100, -100, 100, 100)
        /**
         * Only x and y are compared; width and height are ignored.
         */
        fun isDisable(e: PointVideo) = (e.x == disable().x && e.y == disable().y)
    }
}
