/*
 * Wraps attachment bytes with a MIME type, name and extension so they can be persisted, and
 * carries an optional callback that receives the resulting File.
 */
package com.syrorix.framework.event

import android.graphics.Bitmap

import com.syrorix.framework.model.ChatMessage

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 添付ファイルを永続化する
 */
class StoreFile(
        val data: ByteArray,
        val mime: String,
        val fileName: String,
        val ext: String
) {

    /**
     * The callback is set through success, which returns this for chaining; null means no
     * callback.
     */
    var callback: ((File) -> Unit)? = null

    fun success(cb: ((File) -> Unit)?) : StoreFile{
        this.callback = cb
        return this
    }

    companion object {

        /**
         * Compresses the bitmap to JPEG at the given quality and leaves the file name empty.
         */
        fun jpeg(bmp: Bitmap, quality: Int): StoreFile {
            return ByteArrayOutputStream().use {
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, it)
                StoreFile(it.toByteArray(), "image/jpg", "", "jpg")
            }
        }

        /**
         * 既存のメッセージに付けられていた添付を保存する
         */
        fun message(message: ChatMessage) =
                StoreFile(message.fileDataBytes()!!, message.fileMimeType, message.fileName, "")
    }
}
