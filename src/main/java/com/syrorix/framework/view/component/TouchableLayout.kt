/*
 * Pans and zooms one child view inside this layout by rewriting that child's margins and size from
 * touch input. Setup has two halves that may arrive in either order: init supplies the target view
 * and its natural size, and the first global layout means the container is measured. Only when
 * both are done is the child fitted and centred. After that, onTouchEvent turns one-finger drags
 * into pans and two-finger moves into pinch zoom around the fingers' midpoint. Two downs within
 * 500 ms toggle the zoom, while a lone unmoved tap calls clickListener. Each change is clamped by
 * correctViewPosition and committed by applyView.
 */
package com.syrorix.framework.view.component

import android.content.Context
import android.graphics.Point
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import java.util.Timer
import java.util.TimerTask
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

class TouchableLayout : FrameLayout {
    private lateinit var targetView: View
    /**
     * The fit-to-container scale from applyDefaultScale; toggleScaling compares scale against it
     * by exact float equality.
     */
    private var defaultScale: Float = 0f
    private var initialized: Boolean = false
    private var ready: Boolean = false
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    private var viewX: Float = 0f
    private var viewY: Float = 0f
    private var scaleWeight: Float = 0f
    private var minScale: Float = 0f
    private var maxScale: Float = 0f
    private var scale: Float = 0f
    private var doubleTapTimer: Timer? = null
    private var waitingDoubleTap = false
    /**
     * The finger distance at the previous two-finger move, where 0 means no pinch is in progress,
     * so the next pinch move seeds it.
     */
    private var oldPointsDistance: Int = 0
    /**
     * The previous raw screen position; 0,0 counts as unset, so the first event produces a zero
     * delta.
     */
    private var oldX: Int = 0
    private var oldY: Int = 0
    private var lastMultiX: Int = 0
    private var lastMultiY: Int = 0
    private var moved: Boolean = false

    var doubleTapTimeout: Boolean = true

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Runs once, after the first layout pass has made measuredWidth and measuredHeight valid,
        // then unregisters itself.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                ready = true
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                initialize()
            }
        })

        // Pinch divisor: moving the fingers 150 px further apart raises scale by 1.0. Scale is
        // kept between 0.5 and 10.
        scaleWeight = 150f
        minScale = 0.5f
        maxScale = 10f
        scale = 1f
        doubleTapTimeout = true
    }

    fun init(view: View, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        targetView = view
        initialized = true
        initialize()
    }

    private fun initialize() {
        if (!initialized) return
        if (!ready) return

        applyDefaultScale()
    }

    private fun scaledWidth(): Float {
        return viewWidth * scale
    }


    private fun scaledHeight(): Float {
        return viewHeight * scale
    }


    private fun clearPinchDistance() {
        oldPointsDistance = 0
    }

    private fun clearLastMultiXY() {
        lastMultiX = 0
        lastMultiY = 0
    }

    private fun applyDefaultScale() {
        // Fits the whole child and centres it. For example, a 1080x1920 container and a 2000x1000
        // view give min(0.54, 1.92) = 0.54, so viewX = 0 and viewY = (1920 - 540) / 2 = 690.
        scale = min(measuredWidth / viewWidth.toFloat(), measuredHeight / viewHeight.toFloat())
        defaultScale = scale
        viewX = (measuredWidth - viewWidth * scale) / 2f
        viewY = (measuredHeight - viewHeight * scale) / 2f
        applyView()
    }

    private fun getPointsDifference(point1: PointF, point2: PointF): Float {
        return sqrt((point2.x - point1.x).toDouble() * (point2.x - point1.x) + (point2.y - point1.y) * (point2.y - point1.y)).toFloat()
    }

    private fun getCenter(point1: PointF, point2: PointF): Point {
        return Point((point1.x + point2.x).toInt() / 2, (point1.y + point2.y).toInt() / 2)
    }
    var clickListener: (()->Unit)? = null
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!initialized) return false
        if (!ready) return false
        val pointerCount = event.pointerCount
        var x = event.rawX.toInt()
        var y = event.rawY.toInt()
        var result = true
        if (oldX == 0 && oldY == 0) {
            oldX = x
            oldY = y
        }
        // After a pointer went up, keep using the position recorded at that moment
        if (lastMultiX != 0 || lastMultiY != 0) {
            // This leaves x equal to lastMultiX, so moves after a pointer lifts see no delta until
            // ACTION_DOWN or ACTION_UP clears the saved point.
            x -= x - lastMultiX
            y -= y - lastMultiY
        }
        when (event.action) {
            MotionEvent.ACTION_POINTER_UP -> {
                lastMultiX = x
                lastMultiY = y
            }
            MotionEvent.ACTION_DOWN -> {
                clearLastMultiXY()
                moved = false
                // Cancelling the pending single-tap task means a second down within 500 ms
                // suppresses the click and takes the else branch.
                doubleTapTimer?.cancel()
                doubleTapTimer = null
                if (!waitingDoubleTap) {
                    waitingDoubleTap = true
                    doubleTapTimer = Timer()
                    // A single tap fires clickListener 500 ms later, and only if no second down
                    // arrived and nothing moved. It runs on the main thread, as the touches do.
                    doubleTapTimer?.schedule(object:TimerTask(){
                        override fun run() {
                            post {
                                waitingDoubleTap = false
                                clickListener?.let {
                                    if(!moved)
                                        it()
                                }
                            }
                        }
                    }, 500)
                } else {
                    // Second tap within the timeout toggles the zoom
                    waitingDoubleTap = false
                    toggleScaling()
                }
            }
            MotionEvent.ACTION_UP -> clearLastMultiXY()
            MotionEvent.ACTION_MOVE -> {
                when (pointerCount) {
                    1 -> {
                        viewX += (x - oldX).toFloat()
                        viewY += (y - oldY).toFloat()
                        if (abs(x - oldX) > 1 || abs(y - oldY) > 1)
                            moved = true
                        // Resetting the pinch baseline makes a later pinch start from its own
                        // finger distance, not a stale one.
                        clearPinchDistance()
                        correctViewPosition()
                    }
                    2 -> {
                        moved = true
                        val point1 = PointF(event.getX(0), event.getY(0))
                        val point2 = PointF(event.getX(1), event.getY(1))
                        val newPointsDistance = getPointsDifference(point1, point2).toInt()
                        val newCenter = getCenter(point1, point2)
                        // The first pinch move only records the distance, so delta is 0 and no
                        // jump occurs.
                        if (oldPointsDistance == 0)
                            oldPointsDistance = newPointsDistance
                        val delta = (newPointsDistance - oldPointsDistance) / scaleWeight
                        val oldScaledWidth = scaledWidth()
                        val oldScaledHeight = scaledHeight()
                        // These fractions keep the point under the midpoint fixed. For example,
                        // with viewX 0, a width of 1000 and a centre at 250, percentX is 0.25.
                        // Scaling to a width of 1500 moves viewX by -125, and -125 + 0.25 * 1500 =
                        // 250 again.
                        val percentX = (newCenter.x - viewX) / oldScaledWidth
                        val percentY = (newCenter.y - viewY) / oldScaledHeight

                        scale += delta

                        oldPointsDistance = newPointsDistance
                        if (scale < minScale)
                            scale = minScale
                        else if (scale > maxScale)
                            scale = maxScale

                        viewX -= (scaledWidth() - oldScaledWidth) * percentX
                        viewY -= (scaledHeight() - oldScaledHeight) * percentY

                        correctViewPosition()
                    }
                    else -> {
                        // Three or more fingers are not handled: the event is reported unconsumed
                        // and the pinch baseline is reset.
                        result = false
                        clearPinchDistance()
                    }
                }
            }
            else -> result = false
        }
        oldX = x
        oldY = y
        // Commits state on every event, which also applies the centred position that toggleScaling
        // sets after its own applyView call.
        applyView()
        return result
    }

    private fun applyView()
    {
        // targetView must carry FrameLayout.LayoutParams, or this cast throws.
        val margins = targetView.layoutParams as FrameLayout.LayoutParams
        margins.leftMargin = viewX.toInt()
        margins.topMargin = viewY.toInt()
        margins.width = scaledWidth().toInt()
        margins.height = scaledHeight().toInt()
        targetView.layoutParams = margins
    }
    private fun correctViewPosition() {
        // A child smaller than the container stays fully inside it, and a larger one must cover it
        // with no gap. For example, a width of 1080 with scaledWidth 2000 and viewX -1000 leaves a
        // gap (1000 < 1080), so viewX becomes -920.
        if (measuredWidth > scaledWidth()) {
            if (viewX < 0)
                viewX = 0f
            if (viewX + scaledWidth() > measuredWidth)
                viewX = measuredWidth - scaledWidth()
        }
        if (measuredHeight > scaledHeight()) {
            if (viewY < 0)
                viewY = 0f
            if (viewY + scaledHeight() > measuredHeight)
                viewY = measuredHeight - scaledHeight()
        }
        if (measuredWidth <= scaledWidth()) {
            if (viewX > 0)
                viewX = 0f
            if (viewX + scaledWidth() < measuredWidth)
                viewX = measuredWidth - scaledWidth()
        }
        if (measuredHeight <= scaledHeight()) {
            if (viewY > 0)
                viewY = 0f
            if (viewY + scaledHeight() < measuredHeight)
                viewY = measuredHeight - scaledHeight()
        }
    }

    private fun toggleScaling() {
        // At the default scale this doubles the scale, capped at maxScale. Any other scale,
        // including one reached by pinching, returns to the default.
        scale = if (scale == defaultScale)
            min(defaultScale * 2, maxScale)
        else
            defaultScale

        applyView()
        viewX = (measuredWidth - scaledWidth()) / 2f
        viewY = (measuredHeight - scaledHeight()) / 2f
        correctViewPosition()
    }
}
