/*
 * A call-ended screen whose call button hides the view and posts a Reconnect event on FaceHubBus.
 */
package com.syrorix.framework.view

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.R
import com.syrorix.framework.event.Reconnect
import com.syrorix.framework.ext.hide

class FinishView : FrameLayout {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Only this constructor inflates the layout, and the context must be a FragmentActivity or the
     * cast throws.
     */
    constructor(context: Context?) : super(context) {
        (context as FragmentActivity).layoutInflater.inflate(R.layout.finish_view, this)
    }

    /**
     * The listener is set again on every attach, replacing the earlier one, so repeated attaches
     * leave a single handler.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (findViewById<TextView>(R.id.call)).setOnClickListener {
            this.hide()
            FaceHubBus.post(Reconnect())
        }
    }
}
