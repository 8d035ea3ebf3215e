/*
 * Device helpers: the display size from the activity's window manager, a user-agent string
 * combining the app version, the model with its SDK level and the language, and a language code
 * that is ja for the Japan locale and en otherwise.
 */
package com.syrorix.framework.util

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.support.v4.app.FragmentActivity
import com.syrorix.framework.BuildConfig
import java.util.Locale

object Utils {
	fun screenSize(context: Context): Point {
		// The context must be a FragmentActivity; any other context makes this cast throw.
		val activity = context as FragmentActivity
		val point = Point()
		activity.windowManager.defaultDisplay.getSize(point)
		return point
	}

	fun userAgent(): String {
		return "FaceHubClient/${BuildConfig.VERSION_NAME} (${machine()},${language()})"
	}

	private fun machine(): String {
		return Build.MODEL + "(${Build.VERSION.SDK_INT})"
	}

	fun language(): String {
		return if (Locale.getDefault() == Locale.JAPAN) "ja" else "en"
	}

	fun debug(message: String) {
	}

	fun warn(message: String) {
	}
}
