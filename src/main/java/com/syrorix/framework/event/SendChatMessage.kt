/*
 * Wraps a ChatMessage to send, in the same single-field shape as ReceiveMessage.
 */
package com.syrorix.framework.event

import com.syrorix.framework.model.ChatMessage

data class SendChatMessage(
    val chatMessage: ChatMessage
)
