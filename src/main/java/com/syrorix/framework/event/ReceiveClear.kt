/*
 * Carries which whiteboard to clear, DEFAULT when none is given.
 */
package com.syrorix.framework.event

import com.syrorix.framework.model.WhiteBoardType

data class ReceiveClear(
    val board: WhiteBoardType = WhiteBoardType.DEFAULT
)
