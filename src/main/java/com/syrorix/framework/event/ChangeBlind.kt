/*
 * Data class pairing a target string with an enable flag.
 */
package com.syrorix.framework.event

data class ChangeBlind(
    val to: String,
    val enable: Boolean,
)
