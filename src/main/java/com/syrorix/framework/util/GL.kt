/*
 * Holds one WebRTC EGL base that context() creates on first use; dispose() releases it so a later
 * call builds a fresh one.
 */
package com.syrorix.framework.util

import org.webrtc.EglBase

object GL {
	private var instance: EglBase? = null

	private fun eglBase(): EglBase {
		if (instance == null) instance = EglBase.create()
		return instance!!
	}

	fun context(): EglBase.Context = eglBase().eglBaseContext

	fun dispose() {
		instance?.release()
		instance = null
	}
}
