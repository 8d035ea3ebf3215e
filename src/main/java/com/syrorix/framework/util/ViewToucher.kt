/*
 * Turns touch events into panning and pinch-zooming of a view rectangle whose position (viewX,
 * viewY) and scale it keeps itself. One finger pans by the raw pointer delta. Two fingers scale by
 * the change in their distance, anchored at their midpoint. A quick second tap can toggle a fill
 * zoom. After each change the position is clamped against the screen size that init() reads, so
 * init() must run before onTouch().
 */
package com.syrorix.framework.util

import android.content.Context
import android.graphics.Point
import android.graphics.PointF
import android.view.MotionEvent
import java.util.Date

class ViewToucher {
	var viewX = 0f
	var viewY = 0f
	private var viewWidth: Int = 0
	private var viewHeight: Int = 0
	private var oldX: Int = 0
	private var oldY: Int = 0
	/**
	 * Finger distance from the previous two-finger move; 0 makes the next pinch take the current
	 * distance as its baseline.
	 */
	private var oldPointsDistance: Int = 0
	/**
	 * Raw position saved when one finger of a multi-touch gesture lifts; 0,0 means none is saved.
	 */
	private var lastMultiX: Int = 0
	private var lastMultiY: Int = 0
	private var doubleTapTimer: Long = 0
	/**
	 * Pixels of distance change per unit of scale: spreading the fingers 150 px farther apart adds
	 * 1.0 to scale.
	 */
	private val scaleWeight = 150f
	private var minScale = 1f
	var maxScale = 5f
	private var scale: Float = 1f
	var enableDoubleTapZoom: Boolean = false

	var enable = true
	var screenSize = Point(0, 0)
	private var fillScale: Float = 1f

	fun init(context: Context, left: Int, top: Int, width: Int, height: Int, fillScale: Float = 1f) {
		viewX = left.toFloat()
		viewY = top.toFloat()
		viewWidth = width
		viewHeight = height
		screenSize = Utils.screenSize(context)
		scale = 1f

		this.fillScale = fillScale
	}

	fun scaledWidth(): Float {
		return viewWidth * scale
	}

	fun scaledHeight(): Float {
		return viewHeight * scale
	}

	private fun clearPinchDistance() {
		oldPointsDistance = 0
	}

	private fun clearLastMultiXY() {
		lastMultiX = 0
		lastMultiY = 0
	}

	private fun getPointsDifference(pointOne: PointF, pointTwo: PointF): Float {
		val dx = pointTwo.x - pointOne.x
		val dy = pointTwo.y - pointOne.y
		return Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
	}

	private fun getCenter(pointOne: PointF, pointTwo: PointF): Point {
		return Point(((pointOne.x + pointTwo.x).toInt()) / 2, (pointOne.y + pointTwo.y).toInt() / 2)
	}

	fun onTouch(event: MotionEvent): Boolean {
		if (!enable)
			return false

		val count = event.pointerCount
		var x = event.rawX.toInt()
		var y = event.rawY.toInt()

		// 0,0 means no earlier position is known, so the first event gives a zero delta.
		if (oldX == 0 && oldY == 0) {
			oldX = x
			oldY = y
		}

		// Once a finger has lifted mid-gesture, x and y are pinned to the saved position (x -= x -
		// lastMultiX leaves lastMultiX). Later moves then give a zero delta, and the view stays
		// put until the next down or up clears it.
		if (lastMultiX != 0 || lastMultiY != 0) {
			x -= x - lastMultiX
			y -= y - lastMultiY
		}

		var interrupt = true

		when (event.action) {
			MotionEvent.ACTION_DOWN -> {
				clearLastMultiXY()
				// Two downs less than 500 ms apart count as a double tap.
				if (Date().time - doubleTapTimer < 500 && enableDoubleTapZoom) {
					toggleScaling()
				}
				doubleTapTimer = Date().time
			}

			MotionEvent.ACTION_POINTER_UP -> {
				lastMultiX = x
				lastMultiY = y
			}

			MotionEvent.ACTION_POINTER_DOWN -> {
				interrupt = false
			}

			MotionEvent.ACTION_UP -> {
				clearLastMultiXY()
			}

			MotionEvent.ACTION_MOVE -> {
				when (count) {
					1 -> {
						// move
						viewX += (x - oldX).toFloat()
						viewY += (y - oldY).toFloat()
						clearPinchDistance()
						correctViewPosition()
					}

					2 -> {
						// pinch-zoom
						val pointOne = PointF(event.getX(0), event.getY(0))
						val pointTwo = PointF(event.getX(1), event.getY(1))
						val length = getPointsDifference(pointOne, pointTwo).toInt()
						val center = getCenter(pointOne, pointTwo)
						if (oldPointsDistance == 0) {
							oldPointsDistance = length
						}
						// Example: the fingers move from 300 to 330 px apart, so scale rises by 30
						// / 150 = 0.2.
						val scaledResult = (length - oldPointsDistance) / scaleWeight
						val oldWidth = scaledWidth()
						val oldHeight = scaledHeight()
						// Fraction of the scaled width that lies left of the pinch centre.
						// Shifting viewX by the width change times this ratio keeps that point
						// under the fingers.
						val xRatio = (center.x - viewX) / oldWidth
						val yRatio = (center.y - viewY) / oldHeight
						scale += scaledResult
						oldPointsDistance = length
						if (scale < minScale) {
							scale = minScale
						} else if (scale > maxScale) {
							scale = maxScale
						}

						viewX -= (scaledWidth() - oldWidth) * xRatio
						viewY -= (scaledHeight() - oldHeight) * yRatio
						correctViewPosition()
					}

					else -> {
						clearPinchDistance()
						interrupt = false
					}
				}
			}

			else -> {
				interrupt = false
			}
		}

		// Stored after the pinning above, so while it is active oldX equals lastMultiX.
		oldX = x
		oldY = y
		return interrupt
	}

	private fun correctViewPosition() {
		// A view narrower than the screen is kept fully on screen. A wider one (handled below)
		// must cover the screen, so no gap shows at either edge.
		if (screenSize.x > scaledWidth()) {
			if (viewX < 0) {
				viewX = 0f
			}
			if (viewX + scaledWidth() > screenSize.x) {
				viewX = screenSize.x - scaledWidth()
			}
		}
		if (screenSize.y > scaledHeight()) {
			if (viewY < 0) {
				viewY = 0f
			}
			if (viewY + scaledHeight() > screenSize.y) {
				viewY = screenSize.y - scaledHeight()
			}
		}

		if (screenSize.x <= scaledWidth()) {
			if (viewX > 0) {
				viewX = 0f
			}
			if (viewX + scaledWidth() < screenSize.x) {
				viewX = screenSize.x - scaledWidth()
			}
		}
		if (screenSize.y <= scaledHeight()) {
			if (viewY > 0) {
				viewY = 0f
			}
			if (viewY + scaledHeight() < screenSize.y) {
				viewY = screenSize.y - scaledHeight()
			}
		}
	}

	private fun toggleScaling() {
		if (scale == 1f) {
			// Zooms to fillScale only when the view's width is within 5 px of the screen width;
			// otherwise scale stays 1 and the tap only recentres the view.
			if (Math.abs(viewWidth - screenSize.x) < 5) {
				scale = fillScale
			}
		} else {
			scale = 1f
		}
		centering()
	}

	private fun centering() {
		// Example: with a screen 1080 wide and a scaled width of 1200, viewX becomes -60, leaving
		// an equal overhang on each side.
		viewX = (screenSize.x - scaledWidth()) / 2
		viewY = (screenSize.y - scaledHeight()) / 2
	}
}
