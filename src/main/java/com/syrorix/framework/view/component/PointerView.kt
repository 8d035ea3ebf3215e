/*
 * Draws a cursor at a given point inside a container and can show a popup bubble beside it that
 * hides itself after three seconds. show lifts the point, can mirror it horizontally, turns the
 * cursor to face the nearer side, places it, and passes the adjusted point on to showPopup.
 * showPopup first calls hidePopup to clear any earlier popup, then picks one of four arrow images
 * by which edge the point is near. It starts a Timer whose task posts hidePopup back to the main
 * thread. autoHideTimer is the state shared by showPopup and hidePopup, and hideAll hides both the
 * cursor and the popup.
 */
package com.syrorix.framework.view.component

import android.content.Context
import android.graphics.Point
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.syrorix.framework.R
import com.syrorix.framework.ext.hide
import com.syrorix.framework.ext.show
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PointerView: LinearLayout {
    /**
     * The pending auto-hide timer, or null when none is scheduled; hidePopup cancels it and clears
     * it.
     */
    var autoHideTimer: Timer? = null

    constructor(context: Context?) : super(context)
    /**
     * Only this constructor inflates R.layout.pointer, and it casts the context to
     * FragmentActivity.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        (context as FragmentActivity).layoutInflater.inflate(R.layout.pointer, this)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * show and showPopup read the container's laid-out width, so the new size takes effect there
     * only after a layout pass.
     */
    fun setSize(measuredWidth: Int, measuredHeight: Int) {
        val container = findViewById<FrameLayout>(R.id.pointerContainer)
        container.layoutParams = LinearLayout.LayoutParams(measuredWidth, measuredHeight).apply {
            gravity = Gravity.CENTER
        }
    }

    fun show(p: Point, mirror: Boolean, popup: Boolean) {
        // moving upper
        p.y -= resources.getDimension(R.dimen.cursor_y_offset).toInt()

        val containerWidth = findViewById<FrameLayout>(R.id.pointerContainer).width
        val containerHeight = findViewById<FrameLayout>(R.id.pointerContainer).height

        if (mirror) {
            // Example: with a container 1000 wide, x = 200 becomes 800.
            p.x = containerWidth - p.x
        }

        // In the right half the cursor keeps its normal facing and is moved left by its own width,
        // so it ends at the point (x = 800 with a 60-wide cursor gives 740). Otherwise it is
        // turned 180° about Y and its left edge sits at the point.
        if (p.x > containerWidth / 2) {
            findViewById<FrameLayout>(R.id.cursor).rotationY = 0f
            p.x = p.x - findViewById<FrameLayout>(R.id.cursor).width
        } else {
            findViewById<FrameLayout>(R.id.cursor).rotationY = 180f
        }

        findViewById<FrameLayout>(R.id.cursor).x = p.x.toFloat()
        findViewById<FrameLayout>(R.id.cursor).y = p.y.toFloat()
        findViewById<FrameLayout>(R.id.cursor).show()

        if (popup) {
            showPopup(p)
        }
    }

    fun showPopup(p: Point) {
        hidePopup()

        // The branches are tested in this order (left, right, up, then down by default), so a
        // point near both the left and top edges gets the left popup.
        if (p.x < -resources.getDimension(R.dimen.cursor_popup_down_x_offset)) {
            findViewById<FrameLayout>(R.id.pointerPopupWrapper).x = p.x + resources.getDimension(R.dimen.cursor_popup_left_x_offset)
            findViewById<FrameLayout>(R.id.pointerPopupWrapper).y = p.y + resources.getDimension(R.dimen.cursor_popup_left_y_offset)
            findViewById<ImageView>(R.id.leftPopup).show()
        } else if (p.x > findViewById<FrameLayout>(R.id.pointerContainer).width - (resources.getDimension(R.dimen.cursor_popup_width) + resources.getDimension(R.dimen.cursor_popup_down_x_offset))) {
            findViewById<FrameLayout>(R.id.pointerPopupWrapper).x = p.x + resources.getDimension(R.dimen.cursor_popup_right_x_offset)
            findViewById<FrameLayout>(R.id.pointerPopupWrapper).y = p.y + resources.getDimension(R.dimen.cursor_popup_right_y_offset)
            findViewById<ImageView>(R.id.rightPopup).show()
        } else if (p.y < -resources.getDimension(R.dimen.cursor_popup_down_y_offset)) {
            findViewById<FrameLayout>(R.id.pointerPopupWrapper).x = p.x + resources.getDimension(R.dimen.cursor_popup_up_x_offset)
            findViewById<FrameLayout>(R.id.pointerPopupWrapper).y = p.y + resources.getDimension(R.dimen.cursor_popup_up_y_offset)
            findViewById<ImageView>(R.id.upPopup).show()
        } else {
            findViewById<FrameLayout>(R.id.pointerPopupWrapper).x = p.x + resources.getDimension(R.dimen.cursor_popup_down_x_offset)
            findViewById<FrameLayout>(R.id.pointerPopupWrapper).y = p.y + resources.getDimension(R.dimen.cursor_popup_down_y_offset)
            findViewById<ImageView>(R.id.downPopup).show()
        }

        findViewById<FrameLayout>(R.id.pointerPopupWrapper).show()
        // A new Timer is created for each popup, and its task fires once after 3000 ms.
        autoHideTimer = Timer()
        autoHideTimer?.schedule(object: TimerTask() {
            override fun run() {
                // TimerTask.run executes on the timer's own thread, and views must be changed on
                // the main thread, so hidePopup is launched on Dispatchers.Main.
                GlobalScope.launch(Dispatchers.Main) {
                    hidePopup()
                }
            }

        }, 3000)
    }

    fun hidePopup() {
        // Cancelling stops a pending auto-hide; when no timer exists, the null-safe call does
        // nothing.
        autoHideTimer?.cancel()
        autoHideTimer = null

        findViewById<ImageView>(R.id.upPopup).hide()
        findViewById<ImageView>(R.id.downPopup).hide()
        findViewById<ImageView>(R.id.leftPopup).hide()
        findViewById<ImageView>(R.id.rightPopup).hide()
        findViewById<FrameLayout>(R.id.pointerPopupWrapper).hide()
    }

    /**
     * Hides the cursor and also clears any popup along with its timer.
     */
    fun hideAll() {
        findViewById<FrameLayout>(R.id.cursor).hide()
        hidePopup()
    }
}
