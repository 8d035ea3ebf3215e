/*
 * Event naming a chat message to delete, plus an isMine flag that the two factories set.
 */
package com.syrorix.framework.event

import com.syrorix.framework.model.ChatMessage

data class DeleteChatMessage(
    val chatMessage: ChatMessage,
    val isMine: Boolean
) {
    companion object {
        /**
         * Only textId is set on the new ChatMessage; other fields stay as constructed.
         */
        fun mine(textId: String): DeleteChatMessage {
            return DeleteChatMessage(ChatMessage().apply { this.textId = textId }, isMine = true)
        }

        fun other(textId: String): DeleteChatMessage {
            return DeleteChatMessage(ChatMessage().apply { this.textId = textId }, isMine = false)
        }
    }
}
