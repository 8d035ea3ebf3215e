/*
 * Holds call-screen options in one Serializable object: feature switches, colours, sound, folder,
 * service server and free-form custom parameters. Images are kept as PNG bytes so they serialize,
 * and transient decoded Bitmaps are cached lazily by the getters. The setters compress the given
 * bitmap and then recycle it, so callers must not use it afterwards. dispose() recycles only the
 * cached Bitmaps and keeps the bytes, so a later get decodes a fresh Bitmap.
 */
package com.syrorix.framework

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment

import com.syrorix.framework.config.ServiceServer

import java.io.ByteArrayOutputStream
import java.io.Serializable

import org.json.JSONException
import org.json.JSONObject

class FaceHubSetting : Serializable {
    var showCallFinishedPage = true
    var disableAnimation = false
    var showRotateLockButton = false
    var showToggleGridButton = false

    var enableWhiteboard = true
    var enableChat = true
    var enableSwitchCamera = true
    var enableFlashlight = true
    var enableTermination = true
    var enableVideoStatus = true
    var enableSwapVideo = true
    var backgroundColor : Int? = null
    private var posterImageBytes : ByteArray? = null
    @Transient private var _posterImage : Bitmap? = null
    private var spinnerImageBytes : ByteArray? = null
    @Transient private var _spinnerImage : Bitmap? = null
    var callSound : String = "bell.mp3"
    var scFolder : String? = Environment.DIRECTORY_DOWNLOADS
    /**
     * Kept as text so it serializes with the rest; defaults to an empty JSON object.
     */
    private var customParametersStr = "{}"

    var enableGoogleMapSearch: Boolean = false
    var serviceServer = ServiceServer()
    var onCall: (String) -> Unit = {}

    var enableTerminationHook : Boolean = false
    var _showCallDialog : Boolean = false

    var posterImage : Bitmap?
        set(value) {
            // The cache is dropped so the next get decodes the new bytes instead of returning the
            // old Bitmap.
            _posterImage = null
            if(value == null) {
                posterImageBytes = null
                return
            }
            ByteArrayOutputStream().let {
                // PNG is lossless, so the quality value of 100 has no effect.
                value.compress(Bitmap.CompressFormat.PNG, 100, it)
                posterImageBytes = it.toByteArray()
            }
            // The caller's Bitmap is unusable after this line; only the PNG copy remains.
            value.recycle()
        }
        get() {
            if(posterImageBytes!=null) {
                if(_posterImage == null) {
                    // Decoded once, then reused until dispose or the setter clears it.
                    _posterImage = BitmapFactory.decodeByteArray(posterImageBytes, 0, posterImageBytes!!.size)
                }
                return _posterImage
            }
            return null
        }

    var spinnerImage : Bitmap?
        set(value) {
            // Same compress, cache and recycle rules as posterImage.
            _spinnerImage = null
            if(value == null) {
                spinnerImageBytes = null
                return
            }
            ByteArrayOutputStream().let {
                value.compress(Bitmap.CompressFormat.PNG, 100, it)
                spinnerImageBytes = it.toByteArray()
            }
            value.recycle()
        }
        get() {
            if(spinnerImageBytes!=null) {
                if(_spinnerImage == null) {
                    _spinnerImage = BitmapFactory.decodeByteArray(spinnerImageBytes, 0, spinnerImageBytes!!.size)
                }
                return _spinnerImage
            }
            return null
        }

    var customParameters : JSONObject
        set(value) {
            // Only the string form is stored, so later changes to the passed object are not kept.
            customParametersStr = value.toString()
        }
        @Throws(JSONException::class)
        get() { return JSONObject(customParametersStr) }

    /**
     * The byte copies stay, so posterImage and spinnerImage still work after this call.
     */
    fun dispose() {
        _spinnerImage?.recycle()
        _spinnerImage = null
        _posterImage?.recycle()
        _posterImage = null
    }
}
