/*
 * Wraps a single received ChatMessage as its own event type.
 */
package com.syrorix.framework.event

import com.syrorix.framework.model.ChatMessage

data class ReceiveMessage(
    val chatMessage: ChatMessage
)
