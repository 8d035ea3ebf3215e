/*
 * Provides View extensions that switch visibility and build eased animations of margins, size,
 * translation and alpha. Each builder wraps a nineoldandroids animator with Glider.glide and a
 * Skill easing and returns it without starting it. The AnimatorSet helpers add paired translation
 * and fade animators to a set the caller owns, skip views that are GONE, and leave starting the
 * set to the caller. slideIn and slideOut instead build and start their own set and then run a
 * callback.
 */
package com.syrorix.framework.ext

import android.view.View
import android.widget.FrameLayout

import com.daimajia.easing.Glider
import com.daimajia.easing.Skill
import com.syrorix.framework.R
import com.syrorix.framework.util.Utils
import com.syrorix.framework.view.animation.AnimatorAdapter
import com.nineoldandroids.animation.AnimatorSet
import com.nineoldandroids.animation.ObjectAnimator
import com.nineoldandroids.animation.ValueAnimator

/**
 * A false argument makes the view INVISIBLE, not GONE, so it still takes up layout space.
 */
fun View.show(visible: Boolean) {
    if (visible) {
        this.show()
    } else {
        this.hide()
    }
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/**
 * False for both INVISIBLE and GONE views.
 */
val View.shown: Boolean
    get() = visibility == View.VISIBLE

fun View.isGone(): Boolean {
    return visibility == View.GONE
}

fun View.isNotGone(): Boolean {
    return !isGone()
}

/**
 * Float because the set helpers below pass it straight in as Glider.glide's duration.
 */
const val BUTTON_ANIMATION_DURATION = 400f

fun View.animationTop(easing: Skill, duration: Float, to: Float): ValueAnimator {
    // The cast throws if the view's layout params are not FrameLayout.LayoutParams, for example
    // when the parent is a LinearLayout.
    val lp: FrameLayout.LayoutParams = layoutParams as FrameLayout.LayoutParams
    // Starts from the current margin, so a topMargin of 20 with to = 100 animates from 20 to 100.
    val animator = ValueAnimator.ofFloat(lp.topMargin.toFloat(), to)
    animator.addUpdateListener { valueAnimator ->
        val value = valueAnimator.animatedValue as Float
        // toInt truncates each frame's value, so 37.9 becomes a 37 px margin.
        lp.topMargin = value.toInt()
        // The same params object is changed on every frame. Assigning it back is what makes the
        // view apply the new margin.
        layoutParams = lp
    }
    return Glider.glide(easing, duration, animator)
}

fun View.animationLeft(easing: Skill, duration: Float, to: Float): ValueAnimator {
    val lp: FrameLayout.LayoutParams = layoutParams as FrameLayout.LayoutParams
    val animator = ValueAnimator.ofFloat(lp.leftMargin.toFloat(), to)
    animator.addUpdateListener { valueAnimator ->
        val value = valueAnimator.animatedValue as Float
        lp.leftMargin = value.toInt()
        layoutParams = lp
    }
    return Glider.glide(easing, duration, animator)
}

fun View.animationBottom(easing: Skill, duration: Float, to: Float): ValueAnimator {
    val lp: FrameLayout.LayoutParams = layoutParams as FrameLayout.LayoutParams
    val animator = ValueAnimator.ofFloat(lp.bottomMargin.toFloat(), to)
    animator.addUpdateListener { valueAnimator ->
        val value = valueAnimator.animatedValue as Float
        lp.bottomMargin = value.toInt()
        layoutParams = lp
    }
    return Glider.glide(easing, duration, animator)
}

fun View.animationWidth(easing: Skill, duration: Float, to: Float): ValueAnimator {
    // measuredWidth is 0 before the first measure pass, so on an unmeasured view the animation
    // grows from 0.
    val animator = ValueAnimator.ofFloat(measuredWidth.toFloat(), to)
    animator.addUpdateListener {
        val value = it.animatedValue as Float
        val params = layoutParams
        params.width = value.toInt()
        layoutParams = params
    }
    return Glider.glide(easing, duration, animator)
}

fun View.animationHeight(easing: Skill, duration: Float, to: Float): ValueAnimator {
    // Like the width builder, this starts from measuredHeight, which is 0 before the view has been
    // measured.
    val animator = ValueAnimator.ofFloat(measuredHeight.toFloat(), to)
    animator.addUpdateListener {
        val value = it.animatedValue as Float
        val params = layoutParams
        params.height = value.toInt()
        layoutParams = params
    }
    return Glider.glide(easing, duration, animator)
}

fun View.animationY(easing: Skill, duration: Float, from: Float, to: Float): ValueAnimator {
    // Unlike the margin and size builders, the start value is passed in and not read from the
    // view.
    return Glider.glide(easing, duration, ObjectAnimator.ofFloat(this, "translationY", from, to))
}

fun View.animationX(easing: Skill, duration: Float, from: Float, to: Float): ValueAnimator {
    return Glider.glide(easing, duration, ObjectAnimator.ofFloat(this, "translationX", from, to))
}

fun View.showFromTop(animator: AnimatorSet) {
    // GONE views add nothing to the set, so they stay hidden and do not animate.
    if (isGone()) return
    // Starts above the resting spot by the dimen's pixel value and ends at translation 0.
    // showFromBottom uses the positive value, so the view comes up from below.
    animator.playTogether(animationY(Skill.QuadEaseOut, BUTTON_ANIMATION_DURATION, -context.resources.getDimension(R.dimen.button_animation_move_y), 0f))
    animator.playTogether(fadeIn(Skill.QuadEaseIn, BUTTON_ANIMATION_DURATION))
}

fun View.showFromBottom(animator: AnimatorSet) {
    if (isGone()) return
    animator.playTogether(animationY(Skill.QuadEaseOut, BUTTON_ANIMATION_DURATION, context.resources.getDimension(R.dimen.button_animation_move_y), 0f))
    animator.playTogether(fadeIn(Skill.QuadEaseIn, BUTTON_ANIMATION_DURATION))
}

fun View.fadeIn(animator: AnimatorSet) {
    if (isGone()) return
    animator.playTogether(fadeIn(Skill.QuadEaseIn, BUTTON_ANIMATION_DURATION))
}

fun View.hideToTop(animator: AnimatorSet) {
    if (isGone()) return
    // Ends displaced by the dimen while fading to alpha 0, so the view stays offset until
    // something resets translationY.
    animator.playTogether(animationY(Skill.QuadEaseIn, BUTTON_ANIMATION_DURATION, 0f, -context.resources.getDimension(R.dimen.button_animation_move_y)))
    animator.playTogether(fadeOut(Skill.QuadEaseOut, BUTTON_ANIMATION_DURATION))
}

fun View.hideToBottom(animator: AnimatorSet) {
    if (isGone()) return
    animator.playTogether(animationY(Skill.QuadEaseIn, BUTTON_ANIMATION_DURATION, 0f, context.resources.getDimension(R.dimen.button_animation_move_y)))
    animator.playTogether(fadeOut(Skill.QuadEaseOut, BUTTON_ANIMATION_DURATION))
}

fun View.fadeOut(animator: AnimatorSet) {
    if (isGone()) return
    animator.playTogether(fadeOut(Skill.QuadEaseOut, BUTTON_ANIMATION_DURATION))
}

fun View.fadeOut(easing: Skill, duration: Float): ValueAnimator {
    return Glider.glide(easing, duration,
            ObjectAnimator.ofFloat(this, "alpha", 1f, 0f))
}

fun View.fadeIn(easing: Skill, duration: Float): ValueAnimator {
    return Glider.glide(easing, duration,
            ObjectAnimator.ofFloat(this, "alpha", 0f, 1f))
}

// Slides the view in from below the bottom edge of the screen.
fun View.slideIn(callback: () -> Unit) {
    // The start offset is the screen height in pixels, so a value of 1920 animates translationY
    // from 1920 to 0 and begins fully below the screen.
    val size = Utils.screenSize(context)
    // Made visible before the set starts so the view can be seen while it slides.
    show()

    val animatorSet = AnimatorSet()
    animatorSet.playTogether(
            Glider.glide(Skill.QuadEaseIn, 300f, ObjectAnimator.ofFloat(this, "translationY",
            size.y.toFloat(), 0f))
    )
    // A duration set on an AnimatorSet replaces its children's durations, so this 300 ms wins.
    animatorSet.setDuration(300)
    animatorSet.addListener(AnimatorAdapter.finish {
        callback()
    })
    animatorSet.start()
}

// Slides the view out below the bottom edge of the screen, then hides it.
fun View.slideOut(callback: () -> Unit) {
    val size = Utils.screenSize(context)

    val animatorSet = AnimatorSet()
    animatorSet.playTogether(
            Glider.glide(Skill.QuadEaseOut, 300f, ObjectAnimator.ofFloat(this, "translationY",
            0f, size.y.toFloat()))
    )
    animatorSet.setDuration(300)
    animatorSet.addListener(AnimatorAdapter.finish {
        // Hidden only after the slide ends, and translationY stays at the screen height, so a
        // later slideIn still starts off-screen.
        this.hide()
        callback()
    })
    animatorSet.start()
}
