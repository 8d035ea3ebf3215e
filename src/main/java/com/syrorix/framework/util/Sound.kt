/*
 * Plays one asset at a time through a single MediaPlayer. Each play first disposes the previous
 * player, so a new sound replaces any sound that is playing.
 */
package com.syrorix.framework.util

import android.content.Context
import android.media.MediaPlayer

object Sound {
	private var player: MediaPlayer? = null

	fun dispose() {
		stop()
		player?.release()
		player = null
	}

	fun play(context: Context, file: String) {
		play(context, file, true)
	}

	private fun play(context: Context, file: String, loop: Boolean) {
		dispose()

		val descriptor = context.assets.openFd(file)
		player = MediaPlayer()
		player?.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
		// MediaPlayer's setDataSource lets the caller close the descriptor once the call returns.
		descriptor.close()
		player?.prepare()
		player?.isLooping = loop
		player?.start()
	}

	fun playOneshot(context: Context, file: String) {
		play(context, file, false)
	}

	fun stop() {
		player?.stop()
	}
}
