/*
 * Implements every Animator.AnimatorListener callback as a no-op, so subclasses override only the
 * events they need.
 */
package com.syrorix.framework.view.animation

import com.nineoldandroids.animation.Animator

open class AnimatorAdapter: Animator.AnimatorListener {
    companion object {
        /**
         * Returns a listener that runs callback each time an animation it is attached to ends,
         * after the no-op base handler.
         */
        fun finish(callback: () -> Unit): AnimatorAdapter {
            return object : AnimatorAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    super.onAnimationEnd(animation)
                    callback()
                }
            }
        }
    }

    override fun onAnimationRepeat(animation: Animator?) {
    }

    override fun onAnimationEnd(animation: Animator?) {
    }

    override fun onAnimationCancel(animation: Animator?) {
    }

    override fun onAnimationStart(animation: Animator?) {
    }

}
