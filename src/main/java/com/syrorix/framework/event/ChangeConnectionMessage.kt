/*
 * Holds a title and message string, compared by value.
 */
package com.syrorix.framework.event

data class ChangeConnectionMessage(
    val title: String,
    val message: String
)
