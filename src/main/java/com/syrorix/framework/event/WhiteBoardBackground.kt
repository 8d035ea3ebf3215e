/*
 * Event carrying a whiteboard background bitmap, aimed at the default board unless one is given.
 */
package com.syrorix.framework.event

import android.graphics.Bitmap
import com.syrorix.framework.model.WhiteBoardType

data class WhiteBoardBackground(val bmp: Bitmap, val board: WhiteBoardType = WhiteBoardType.DEFAULT)
