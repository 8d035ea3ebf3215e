/*
 * Stacks snackbars in a container and animates their arrival and departure. push adds a snackbar,
 * tracks it, fades it in and starts its timer. remove fades one out and takes it out of the
 * container and the list only when the fade ends. clear drops every tracked snackbar at once, with
 * no animation, after cancelling its timer.
 */
package com.syrorix.framework.view

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.daimajia.easing.Skill
import com.syrorix.framework.R
import com.syrorix.framework.ext.fadeIn
import com.syrorix.framework.ext.fadeOut
import com.syrorix.framework.view.animation.AnimatorAdapter
import com.syrorix.framework.view.component.Snackbar
import com.nineoldandroids.animation.AnimatorSet
import java.util.ArrayList

class SnackbarView: FrameLayout {

    /**
     * Passed as the fade length to the easing helpers and, as 300 milliseconds, set on each
     * AnimatorSet.
     */
    private val animationDuration: Float = 300.0f
    private val snackbars = ArrayList<Snackbar>()


    constructor(context: Context?) : super(context) {
        (context as FragmentActivity).layoutInflater.inflate(R.layout.snackbar_view, this)
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    fun push(snackbar: Snackbar) {
        snackbar.setParent(this)
        findViewById<LinearLayout>(R.id.snackbarContent).addView(snackbar)

        snackbars.add(snackbar)
        val anim = AnimatorSet()
        anim.playTogether(snackbar.fadeIn(Skill.QuadEaseIn, animationDuration))
        anim.duration = animationDuration.toLong()
        anim.start()

        snackbar.startTimer()
    }

    fun remove(snackbar: Snackbar) {
        val anim = AnimatorSet()
        anim.playTogether(snackbar.fadeOut(Skill.QuadEaseOut, animationDuration))
        anim.duration = animationDuration.toLong()
        // The view is removed only after the fade ends, so the snackbar stays visible while it
        // fades out.
        anim.addListener(AnimatorAdapter.finish {
            findViewById<LinearLayout>(R.id.snackbarContent).removeView(snackbar)
            snackbars.remove(snackbar)
        })
        anim.start()
    }

    /**
     * The timers are cancelled before removal, and the list is emptied after the loop, because
     * removing from it while iterating would throw.
     */
    fun clear() {
        for (snackbar in snackbars) {
            snackbar.cancelTimer()
            findViewById<LinearLayout>(R.id.snackbarContent).removeView(snackbar)
        }
        snackbars.clear()
    }
}
