/*
 * Valid means neither coordinate is zero, so negative values still pass.
 */
package com.syrorix.framework.ext

import android.graphics.Point

fun Point.isValid() = this.x != 0 && this.y != 0
