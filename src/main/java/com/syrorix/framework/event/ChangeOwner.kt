/*
 * Holds an owner name and whether that owner is me.
 */
package com.syrorix.framework.event

data class ChangeOwner(
    val name: String,
    val isMe: Boolean
)
