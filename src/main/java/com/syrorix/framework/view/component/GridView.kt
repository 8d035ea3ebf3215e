/*
 * Draws a grid overlay of 1-pixel lines inside gridContainer, taking the number of rows and
 * columns from the CompanyConfig.GridLine in grid and choosing portrait or landscape counts by
 * orientation. show builds the lines and hide removes them. setSize resizes and centers the
 * container, derives the orientation from the given size and rebuilds the grid if it was showing.
 * grid must be set before show, because show does nothing while grid is null.
 */
package com.syrorix.framework.view.component

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.syrorix.framework.R
import com.syrorix.framework.config.CompanyConfig
import kotlinx.android.synthetic.main.grid_view.view.*

class GridView : LinearLayout {
    var grid: CompanyConfig.GridLine? = null
    // True while lines are in gridContainer, so setSize knows to rebuild them after a resize.
    var shown = false
    var isPortrait: Boolean = true

    constructor(context: Context?) : super(context)
    // Only this constructor inflates grid_view into the view, and the cast throws unless context
    // is a FragmentActivity.
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        (context as FragmentActivity).layoutInflater.inflate(R.layout.grid_view, this)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    fun show() {
        grid?.let {
            val widthSplit = if (gridView.isPortrait) it.portraitWidthSplitCount() else it.landscapeWidthSplitCount()
            val heightSplit = if (gridView.isPortrait) it.portraitHeightSplitCount() else it.landscapeHeightSplitCount()

            // Clearing first keeps repeated calls from stacking a second set of lines.
            hide()
            // A horizontal line comes before each row and one more closes the grid: heightSplit 2
            // and widthSplit 3 give 3 horizontal lines and 2 rows, each with 4 vertical lines
            // around 3 equal cells.
            for (i in 0 until heightSplit) {
                gridContainer.addView(makeColumnLine())
                gridContainer.addView(makeRow(widthSplit))
            }
            gridContainer.addView(makeColumnLine())
            shown = true
        }
    }

    fun setSize(measuredWidth: Int, measuredHeight: Int) {
        // A square size counts as landscape.
        isPortrait = measuredHeight > measuredWidth
        Log.w("SHOW_GRID", "w:$measuredWidth, h:$measuredHeight, F:$isPortrait")
        gridContainer.layoutParams = LinearLayout.LayoutParams(measuredWidth, measuredHeight).apply {
            gravity = Gravity.CENTER
        }

        // Rebuilds the lines so the split counts match the new orientation.
        if (shown) show()
    }

    fun hide() {
        gridContainer.removeAllViews()
        shown = false
    }

    // Rows get zero height with weight 1, so all rows share the container height equally; spacers
    // split the row width the same way.
    fun makeRow(column: Int): View {
        val row = LinearLayout(context)
        row.layoutParams = flexHeightLayoutParams()
        row.addView(makeRowLine())

        for (i in 0 until column) {
            row.addView(makeRowSpacer())
            row.addView(makeRowLine())
        }

        return row
    }

    fun makeRowSpacer(): View {
        val spacer = View(context)
        spacer.layoutParams = flexWidthLayoutParams()
        return spacer
    }

    fun makeRowLine(): View {
        val line = View(context)
        line.layoutParams = LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT)
        line.background = color()
        return line
    }

    fun makeColumnLine(): View {
        val line = View(context)
        line.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        line.background = color()
        return line
    }

    fun flexWidthLayoutParams(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            weight = 1f
        }
    }

    fun flexHeightLayoutParams(): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0).apply {
            weight = 1f
        }
    }

    fun color(): Drawable? {
        return ContextCompat.getDrawable(context, R.drawable.grid_border)
    }
}
