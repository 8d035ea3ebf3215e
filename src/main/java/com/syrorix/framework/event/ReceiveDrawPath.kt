/*
 * Pairs a DrawPath with its target whiteboard, which defaults to DEFAULT.
 */
package com.syrorix.framework.event

import com.syrorix.framework.model.DrawPath
import com.syrorix.framework.model.WhiteBoardType

data class ReceiveDrawPath(
    val path: DrawPath,
    val board: WhiteBoardType = WhiteBoardType.DEFAULT
)
