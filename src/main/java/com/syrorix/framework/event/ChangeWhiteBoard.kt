/*
 * Event pairing a WhiteBoardType with an arrow flag that defaults to true.
 */
package com.syrorix.framework.event

import com.syrorix.framework.model.WhiteBoardType

data class ChangeWhiteBoard(val board: WhiteBoardType, val enableArrow: Boolean = true)
