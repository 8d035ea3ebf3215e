/*
 * Holds one chat entry, with its text, sender icon and optional file attachment, and converts
 * these to and from base64 and data-URI strings. The Factory methods build each message kind:
 * received ones decode the icon and file from base64 strings, while sent ones take a Bitmap and
 * raw bytes. File content stays a base64 string until fileDataBytes decodes it. The icon bitmap
 * lives only in memory and is freed by release.
 */
package com.syrorix.framework.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.util.Date

class ChatMessage {
    var text: String = ""
    /**
     * Marked transient so field-based serializers skip the bitmap; getBase64Icon gives its string
     * form.
     */
    @Transient var icon: Bitmap? = null
    var type = Type.MyMessage
    var fileData: String? = null
    var fileMimeType: String = ""
    var fileName: String = ""
    var textId: String = ""

    enum class Type {
        MyMessage,
        OtherUserMessage,
        FileMessage,
        SystemMessage
    }

    fun setBase64Icon(data: String) {
        // Keeps only the text after the last comma, so both a full data URI and bare base64 work,
        // and turns spaces back into plus signs: "data:image/png;base64,ab c" decodes "ab+c". If
        // the bytes are not an image, decodeByteArray gives null and icon stays null.
        val fileData = Base64.decode(data.split(",").last().replace(" ", "+"), Base64.DEFAULT)
        this.icon = BitmapFactory.decodeByteArray(fileData, 0, fileData.size)
    }

    fun setBase64File(data: String) {
        // The MIME type is the text between the first colon and the next semicolon, e.g.
        // "image/jpeg" from "data:image/jpeg;base64,...". Input without such a pair makes find
        // return null, and the !! then throws.
        val result = ":(.+?);".toRegex().find(data)!!
        this.fileMimeType = result.groupValues[1]
        this.fileData = data.split(",").last().replace(" ", "+")
    }

    fun getBase64File(): String {
        // Rebuilds the data URI; a null fileData appears as the text null.
        return "data:$fileMimeType;base64,$fileData"
    }

    fun fileDataBytes(): ByteArray? {
        return this.fileData?.let {
            Base64.decode(it, Base64.DEFAULT)
        }
    }

    fun getBase64Icon(): String? {
        val outputStream = ByteArrayOutputStream()
        // Returns null when there is no icon; otherwise the bitmap is re-encoded as PNG on every
        // call, and DEFAULT encoding wraps the base64 in lines.
        this.icon?.compress(Bitmap.CompressFormat.PNG, 100, outputStream) ?: return null
        val icon_str = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        val mime_type = "image"
        val ext = "png"
        return "data:$mime_type/$ext;base64,$icon_str"
    }

    companion object Factory {

        fun createMyMessage(text: String, icon: Bitmap?): ChatMessage {
            val chatMessage = ChatMessage()
            chatMessage.type = Type.MyMessage
            chatMessage.text = text
            chatMessage.icon = icon

            return chatMessage
        }

        fun createOtherUserMessage(base64Image: String, message: String, textId: String): ChatMessage {
            val chatMessage = ChatMessage()
            chatMessage.setBase64Icon(base64Image)
            chatMessage.text = message
            chatMessage.textId = textId
            chatMessage.type = Type.OtherUserMessage

            return chatMessage
        }

        fun createSystemMessage(message: String): ChatMessage {
            val chatMessage = ChatMessage()
            chatMessage.text = message
            chatMessage.type = Type.SystemMessage

            return chatMessage
        }

        fun createWithFile(
            fileName: String,
            fileType: String,
            binary: String,
            icon: String,
            textId: String
        ): ChatMessage {
            val chatMessage = ChatMessage()
            chatMessage.fileName = fileName
            // Text is set only for received files; createWithAttachment leaves it empty.
            chatMessage.text = "$fileName が届きました。"
            chatMessage.setBase64File("data:$fileType;base64,$binary")
            chatMessage.setBase64Icon(icon)
            chatMessage.textId = textId
            chatMessage.type = Type.FileMessage

            return chatMessage
        }

        fun createWithAttachment(
            fileName: String,
            fileType: String,
            content: ByteArray,
            icon: Bitmap?
        ): ChatMessage {

            // DEFAULT adds line breaks, and setBase64File keeps everything after the last comma,
            // so those breaks stay in fileData.
            val base64Data = Base64.encodeToString(content, Base64.DEFAULT)

            val chatMessage = ChatMessage()
            chatMessage.fileName = fileName
            chatMessage.setBase64File("data:$fileType;base64,$base64Data")
            chatMessage.icon = icon
            chatMessage.type = Type.FileMessage

            return chatMessage
        }
    }


    fun generateTextId(name: String): String {
        // Made once from the name and current epoch milliseconds, e.g. name "u1" at 1234 ms gives
        // "u1-1234"; later calls return the same id.
        if (this.textId == "") this.textId = name + "-" + Date().time
        return this.textId
    }

    fun isImage(): Boolean {
        return this.fileMimeType.startsWith("image/")
    }

    fun release() {
        // Recycling frees the pixels, so a caller still holding this bitmap, such as one passed to
        // a factory, must not draw it afterwards.
        this.icon?.recycle()
        this.icon = null
    }

}
