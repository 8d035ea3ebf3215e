/*
 * A button that draws its icon as text in the facehubicons font, so changing the icon means
 * changing a string resource and tinting it means setting a text color. When attached to a window
 * it applies the font and installs a touch listener that fades the view while pressed.
 */
package com.syrorix.framework.view.component

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import com.syrorix.framework.R
import com.nineoldandroids.animation.ObjectAnimator

class IconButtonView : TextView {

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The font and touch listener are applied again on every attach, replacing any touch
        // listener set on the view before.
        typeface = ResourcesCompat.getFont(context, R.font.facehubicons)
        setButtonFeedback()
    }

    fun changeIcon(iconId: Int) {
        // iconId is a string resource whose text is the glyph drawn in the icon font.
        text = context.resources.getString(iconId)
    }

    fun changeIcon(iconId: Int, colorId: Int){
        changeIcon(iconId)
        changeIconColor(colorId)
    }

    fun changeIconBg(bg: Int) {
        background = ContextCompat.getDrawable(context, bg)
    }

    fun changeIconColor(colorId: Int){
        // colorId is a color resource id that ContextCompat resolves.
        setTextColor(ContextCompat.getColor(context, colorId))
    }

    private fun setButtonFeedback() {
        val duration = 200L // duration of a button feedback (in ms)
        setOnTouchListener(object : OnTouchListener {
            // Alpha dims to 0.7 on press and returns to 1 on release or cancel, each over 200 ms;
            // returning false leaves the event to the view's own click handling.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // The fade always starts from full opacity, whatever alpha the view has at
                        // that moment.
                        val visible = ObjectAnimator.ofFloat(v, "alpha", 1f, 0.7f).apply { setDuration(duration) }
                        visible.start()
                        return false
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        val invisible = ObjectAnimator.ofFloat(v, "alpha", 0.7f, 1f).apply { setDuration(duration) }
                        invisible.start()
                        return false
                    }
                    else -> return false
                }
            }
        })
    }
}
