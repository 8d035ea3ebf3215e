/*
 * Carries a file's name, MIME type and bytes to a preview screen, either built directly or taken
 * from a chat message's attachment.
 */
package com.syrorix.framework.event

import com.syrorix.framework.model.ChatMessage

/**
 * プレビュー画面を表示するイベント
 */
class ShowPreview(val fileName: String, val mimeType: String, val fileDataBytes: ByteArray) {
    fun isImage() = mimeType.startsWith("image/")

    companion object {
        fun chatMessage(message: ChatMessage): ShowPreview =
                ShowPreview(message.fileName, message.fileMimeType, message.fileDataBytes()!!)
    }
}
