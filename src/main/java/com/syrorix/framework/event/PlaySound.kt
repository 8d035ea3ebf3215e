/*
 * Sound request naming a file and whether it loops; stop() sends STOP with looping off.
 */
package com.syrorix.framework.event

data class PlaySound(
    val file: String,
    val loop: Boolean
) {
    companion object {
        const val STOP = ""
        fun oneShot(file: String) = PlaySound(file, false)
        fun loop(file: String) = PlaySound(file, true)
        fun stop() = PlaySound(STOP, false)
    }
}
