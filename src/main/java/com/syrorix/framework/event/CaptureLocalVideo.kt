/*
 * Grabs one frame from a WebRTC SurfaceViewRenderer and hands it to a callback as a Bitmap, either
 * whole or center-cropped to a square. A CaptureLocalVideo request holds the crop mode and the
 * callback, and square and rect build the two kinds. Process.execute attaches a one-shot frame
 * listener to the renderer at scale 1f. The first frame to arrive sets a flag, schedules the
 * listener's removal on the main thread, and then either crops the bitmap or passes it through to
 * the callback.
 */
package com.syrorix.framework.event

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.EglRenderer
import org.webrtc.SurfaceViewRenderer
import kotlin.math.min

class CaptureLocalVideo(
    val square: Boolean,
    val callback: (bitmap: Bitmap?) -> Unit
) {

    companion object {
        fun square(callback: (bitmap: Bitmap?) -> Unit): CaptureLocalVideo {
            return CaptureLocalVideo(true, callback)
        }

        fun rect(callback: (bitmap: Bitmap?) -> Unit): CaptureLocalVideo {
            return CaptureLocalVideo(false, callback)
        }
    }

    open class Process {

        companion object {

            fun execute(renderer: SurfaceViewRenderer, request: CaptureLocalVideo) {

                renderer.addFrameListener(
                    object : EglRenderer.FrameListener {

                        var already = false

                        override fun onFrame(bmp: Bitmap?) {
                            // Removal below is delayed and asynchronous, so later frames can still
                            // reach this listener; the flag makes only the first one count.
                            if (already) return
                            already = true
                            val self = this

                            // Detach this one-shot listener shortly after the first frame arrives
                            GlobalScope.launch(Dispatchers.Main) {
                                delay(10)
                                renderer.removeFrameListener(self)
                            }

                            // A null frame goes to the callback directly on the listener's calling
                            // thread, not through the main dispatcher.
                            if (bmp == null) {
                                request.callback.invoke(null)
                                return
                            }

                            if (request.square) {
                                // The square side is the shorter edge, centered on the longer one:
                                // a 640x480 frame gives size 480, left 80 and top 0, so src is
                                // Rect(80, 0, 560, 480).
                                val size: Int = min(bmp.width, bmp.height)
                                val cropped: Bitmap =
                                    Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(cropped)
                                val centeredLeft: Int = (bmp.width - size) / 2
                                val centeredTop: Int = (bmp.height - size) / 2
                                val src =
                                    Rect(
                                        centeredLeft,
                                        centeredTop,
                                        centeredLeft + size,
                                        centeredTop + size
                                    )
                                val dst = Rect(0, 0, size, size)
                                canvas.drawBitmap(bmp, src, dst, Paint())
                                GlobalScope.launch(Dispatchers.Main) {
                                    request.callback.invoke(cropped)
                                }
                            } else {
                                GlobalScope.launch(Dispatchers.Main) {
                                    request.callback.invoke(bmp)
                                }
                            }
                        }
                    },
                    1f
                )
            }
        }
    }

}
