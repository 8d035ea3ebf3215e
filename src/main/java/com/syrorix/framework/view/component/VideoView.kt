package com.syrorix.framework.view.component

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Abstract FrameLayout base whose subclasses must implement setExpanded.
 */
abstract class VideoView : FrameLayout{
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?) : super(context)
    abstract fun setExpanded(expanded: Boolean)
    companion object {
        const val INDEX_LOCAL = -1
    }
    /**
     * Starts at INDEX_LOCAL, which is -1, until a caller assigns another value.
     */
    var index = INDEX_LOCAL
}
