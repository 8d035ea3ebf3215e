/*
 * Shows a dismissible message bar that removes itself from its SnackbarView parent when the close
 * button is tapped or when the timer started by startTimer fires. Without a parent set through
 * setParent, hide only marks the bar removed. The body of hide runs at most once, guarded by the
 * removed flag, and it cancels any pending timer.
 */
package com.syrorix.framework.view.component

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.syrorix.framework.R
import com.syrorix.framework.view.SnackbarView
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Snackbar : FrameLayout {

    private var parent: SnackbarView? = null
    private var fadeTimer: Timer? = null
    private var removed: Boolean = false
    fun getSnackbarParent() = parent
    fun setParent(parent: SnackbarView?) {
        this.parent = parent
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    /**
     * Only this constructor inflates the layout and wires the close button, and the context must
     * be a FragmentActivity or the cast throws.
     */
    constructor(context: Context?) : super(context) {
        (context as FragmentActivity).layoutInflater.inflate(R.layout.snackbar, this)
        findViewById<IconButtonView>(R.id.close).setOnClickListener {
            cancelTimer()
            hide()
        }
    }

    fun setMessage(mes: String) {
        findViewById<TextView>(R.id.message).text = mes
    }

    fun startTimer() {
        // Timer(false) uses a non-daemon thread. After 3000 ms the task repeats every 1 ms until
        // it is cancelled, and each run launches hide on the main thread, where the removed flag
        // turns repeats into no-ops.
        fadeTimer = Timer(false).also { it.schedule(object : TimerTask() {
            override fun run()
            {
                GlobalScope.launch(Dispatchers.Main) {
                    hide()
                }
            }
        }, 3000, 1) }
    }

    fun cancelTimer()
    {
        fadeTimer?.cancel()
        fadeTimer = null
    }

    fun hide()
    {
        if(removed)
            return
        removed = true
        cancelTimer()
        parent?.remove(this)
    }
}
