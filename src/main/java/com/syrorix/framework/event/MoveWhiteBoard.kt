/*
 * Event carrying integer x and y coordinates for one whiteboard type.
 */
package com.syrorix.framework.event

import com.syrorix.framework.model.WhiteBoardType

data class MoveWhiteBoard(
    val x: Int,
    val y: Int,
    val board: WhiteBoardType
)
