/*
 * Exchanges still captures and video-quality settings with a peer over socket events. bind routes
 * each incoming event to a handler. captureRequest stores a callback and asks the peer for a
 * frame. The peer grabs its local video through FaceHubBus and answers with a PNG data URI, which
 * onCaptureResult decodes and passes to the stored callback. The fps events let each side query
 * the other's current and largest formats and push a quality setting. While isHighResolution is
 * true, they form a chain: fps:result_current, then fps:request, then fps:setting to the best
 * format, and the next capture result restores the remembered quality.
 */
package com.syrorix.framework.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.event.CaptureLocalVideo
import com.syrorix.framework.event.ChangeLocalVideoQuality
import com.syrorix.framework.event.PlaySound
import com.syrorix.framework.event.ShowAlert
import com.syrorix.framework.model.VideoQuality
import com.syrorix.framework.socket.SocketIO

import java.io.ByteArrayOutputStream

import org.json.JSONObject

/**
 * Every outgoing payload repeats the event name as _prefix plus _id, and carries _from =
 * config.name and _to = config.peer.
 */
class CaptureService(private val videoService: VideoService, val socket: SocketIO, val config: FaceHubConfig) {
    /**
     * With PNG, compress ignores this quality value because the format is lossless.
     */
    private val quality = 100
    private val imageType = Bitmap.CompressFormat.PNG
    private val base64prefix = "data:image/png;base64"

    /**
     * Holds at most one pending capture: a second captureRequest before a result replaces the
     * first callback.
     */
    private var captureCallback: ((Bitmap) -> Unit)? = null

    private var isHighResolution = false
    /**
     * Both quality objects are updated in place through set rather than replaced.
     */
    private var remoteBestQuality = VideoQuality.empty()
    private var remoteQuality = VideoQuality.empty()

    /**
     * Each handler casts the first event argument to JSONObject, so a payload of any other type
     * throws inside that handler.
     */
    fun bind() {
        socket.on("capture:request") {
            val data = it[0] as JSONObject
            onCaptureRequest(data)
        }
        socket.on("capture:result") {
            val data = it[0] as JSONObject
            onCaptureResult(data)
        }
        socket.on("fps:request") {
            val data = it[0] as JSONObject
            onFpsRequest(data)
        }
        socket.on("fps:result") {
            val data = it[0] as JSONObject
            onFpsResult(data)
        }
        socket.on("fps:request_current") {
            val data = it[0] as JSONObject
            onFpsRequestCurrent(data)
        }
        socket.on("fps:result_current") {
            val data = it[0] as JSONObject
            onFpsResultCurrent(data)
        }
        socket.on("fps:setting") {
            val data = it[0] as JSONObject
            onFpsSetting(data)
        }
        socket.on("capture:notice") {
            val data = it[0] as JSONObject
            onCaptureNotice(data)
        }
    }

    fun captureRequest(callback: (Bitmap) -> Unit) {
        captureCallback = callback
        socket.emit("capture:request", JSONObject().apply {
            put("_prefix", "capture:")
            put("_id", "request")
            put("_from", config.name)
            put("_to", config.peer)
        })
    }

    private fun changeQualityRequest(quality: VideoQuality) {
        socket.emit("fps:setting", JSONObject().apply {
            put("_prefix", "fps:")
            put("_id", "setting")
            put("_from", config.name)
            put("_to", config.peer)
            put("_quality", quality.toJson())
        })
    }

    private fun onCaptureRequest(data: JSONObject) {
        // A null frame from the local capture sends nothing back, so the requester's callback
        // stays pending.
        FaceHubBus.post(CaptureLocalVideo.rect {
            it?.let { bitmap ->
                socket.emit("capture:result", JSONObject().apply {
                    put("_prefix", "capture:")
                    put("_id", "result")
                    put("_from", config.name)
                    put("_to", config.peer)
                    put("_filetype", "image/png")
                    put("_binary", toBase64(bitmap))
                })
            }
        })
    }

    private fun onCaptureResult(data: JSONObject) {
        // Restoring quality comes before the payload checks, so a failed capture still returns the
        // peer to its previous quality.
        if (isHighResolution) {
            changeQualityRequest(remoteQuality)
            isHighResolution = false
        }

        val base64 = data.optString("_binary")
        // optString turns a JSON null into the text "null"; that case, like a payload that decodes
        // to no image, returns without clearing the pending callback.
        if (base64 == "null") {
            return
        }
        val bitmap = toBitmap(base64) ?: return
        captureCallback?.invoke(bitmap)
        // Clearing after delivery means a repeated capture:result without a new request invokes
        // nothing.
        captureCallback = null
    }

    private fun onFpsRequest(data: JSONObject) {
        val list = videoService.getLocalVideoSupportFormats()
        val quality = VideoQuality.empty()
        // Keeps the format with the largest pixel area. For 640x480 (307200) then 1280x720
        // (921600), the result is 1280x720. The strict < keeps the earlier of two equal areas,
        // such as 1280x720 over a later 720x1280.
        list.forEach {
            if (quality.width * quality.height < it.width * it.height) {
                quality.set(it)
            }
        }
        socket.emit("fps:result", JSONObject().apply {
            put("_prefix", "fps:")
            put("_id", "result")
            put("_from", config.name)
            put("_to", config.peer)
            put("_quality", quality.toJson())
        })
    }

    private fun onFpsResult(data: JSONObject) {
        remoteBestQuality.set(data.optJSONObject("_quality"))
        if (isHighResolution) {
            changeQualityRequest(remoteBestQuality)
        }
    }

    private fun onFpsRequestCurrent(data: JSONObject) {
        socket.emit("fps:result_current", JSONObject().apply {
            put("_prefix", "fps:")
            put("_id", "result_current")
            put("_from", config.name)
            put("_to", config.peer)
            put("_quality", videoService.getLocalVideoCurrentQuality().toJson())
        })
    }

    private fun onFpsResultCurrent(data: JSONObject) {
        // The peer's current quality is saved before asking for its best, because onCaptureResult
        // later sends it back to undo the switch.
        remoteQuality.set(data.optJSONObject("_quality"))
        if (isHighResolution) {
            socket.emit("fps:request", JSONObject().apply {
                put("_prefix", "fps:")
                put("_id", "request")
                put("_from", config.name)
                put("_to", config.peer)
            })
        }
    }

    private fun onFpsSetting(data: JSONObject) {
        // A fresh object is used for each setting, so nothing is shared with the remote quality
        // fields.
        val quality = VideoQuality.empty()
        quality.set(data.optJSONObject("_quality"))
        videoService.changeLocalVideoQuality(ChangeLocalVideoQuality(quality))
    }

    private fun onCaptureNotice(data: JSONObject) {
        // Peers still send the notice, but the alert and sound play only when the company config
        // enables captureNotice.
        if (!config.companyConfig.company.captureNotice) {
            return
        }
        FaceHubBus.post(ShowAlert.snackbar("キャプチャされました。"))
        FaceHubBus.post(PlaySound.oneShot("capture.mp3"))
    }

    private fun toBase64(bmp: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        bmp.compress(imageType, quality, byteArrayOutputStream)
        val byte = byteArrayOutputStream.toByteArray()
        // Base64.DEFAULT inserts line breaks, which Base64.decode with DEFAULT accepts on the
        // receiving side.
        val base64 = Base64.encodeToString(byte, Base64.DEFAULT)
        // Joined with a comma to form "data:image/png;base64,<data>", which base64Data later
        // splits on.
        return "$base64prefix,$base64"
    }

    private fun toBitmap(base64: String): Bitmap? {
        val data = base64Data(base64)
        val byte = base64DataToBytes(data)
        // decodeByteArray returns null for bytes that are not an image. Malformed Base64 throws
        // from Base64.decode instead.
        return BitmapFactory.decodeByteArray(byte, 0, byte.size)
    }

    // Takes the part after the data URI prefix; spaces are read back as '+'.
    private fun base64Data(base64: String): String {
        return base64.split(",").last().replace(" ", "+")
    }

    private fun base64DataToBytes(base64: String): ByteArray {
        return Base64.decode(base64, Base64.DEFAULT)
    }
}
