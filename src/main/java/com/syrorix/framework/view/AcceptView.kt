/*
 * Shows an incoming request with the caller's name and accept and reject buttons. show fills in
 * the name and wires each button to hide this view and then run the matching callback of the
 * ShowAcceptView event. It shows the view last.
 */
package com.syrorix.framework.view

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.text.Layout
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syrorix.framework.R
import com.syrorix.framework.event.ShowAcceptView
import com.syrorix.framework.ext.hide
import com.syrorix.framework.ext.show

class AcceptView(context: Context?) : LinearLayout(context) {

    /**
     * The context must be a FragmentActivity or the cast throws; its inflater adds the layout's
     * children to this view.
     */
    init {
        (context as FragmentActivity).layoutInflater.inflate(R.layout.accept_view, this)
    }

    fun show(e: ShowAcceptView) {
        // An empty listener makes the view clickable, so taps on its background stop here.
        setOnClickListener { }

        val nameTextView = findViewById<TextView>(R.id.name)
        setName(nameTextView, "${e.name}さん")
        findViewById<View>(R.id.accept).setOnClickListener {
            this.hide()
            e.accept()
        }
        findViewById<View>(R.id.reject).setOnClickListener {
            this.hide()
            e.reject()
        }

        this.show()
    }

    // Breaks the name onto a second line at the first character that no longer fits the view width.
    private fun setName(view: TextView, name: String) {

        val text = SpannableStringBuilder()
        // Example: with width 100, suppose the first 5 characters measure 104. Then i = 5 is the
        // first overflow, so 4 characters go on line one and the rest on line two. If nothing
        // overflows, the plain text set next stays.
        val width = view.measuredWidth
        view.setText(name)
        for (i in 0..name.length) {
            if (Layout.getDesiredWidth(name, 0, i, view.paint) > width) {
                text.append(name.subSequence(0, i - 1))
                text.append("\n")
                text.append(name.subSequence(i - 1, name.length))
                view.setText(text)
                return
            }
        }
    }
}
