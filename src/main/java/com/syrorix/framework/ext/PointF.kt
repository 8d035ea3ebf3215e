/*
 * Positivity check and a setter that narrows Double coordinates to float for PointF.
 */
package com.syrorix.framework.ext

import android.graphics.PointF

fun PointF.hasValue() = this.x > 0 && this.y > 0

fun PointF.set(x: Double, y: Double) {
    this.set(x.toFloat(), y.toFloat())
}
