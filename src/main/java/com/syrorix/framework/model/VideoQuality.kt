/*
 * Holds a serializable capture resolution and frame rate. It can be written to and read from JSON
 * under _width, _height and _fps, or filled from a WebRTC camera capture format.
 */
package com.syrorix.framework.model

import java.io.Serializable
import org.json.JSONObject
import org.webrtc.CameraEnumerationAndroid

data class VideoQuality(var width: Int, var height: Int, var fps: Int):Serializable {
    fun isValid(): Boolean = (width > 0) && (height > 0) && (fps > 0)
    
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("_width",width)
        json.put("_height",height)
        json.put("_fps",fps)
        return json
    }
    /**
     * A 1280x720 format with a range max of 30000 gives 1280, 720 and 30. Integer division drops
     * the fraction, so 29970 gives 29.
     */
    fun set(format: CameraEnumerationAndroid.CaptureFormat) {
        this.width = format.width
        this.height = format.height
        // Takes the top of the camera's frame-rate range, which is in thousandths of a frame per
        // second.
        this.fps = format.framerate.max / 1000
    }
    
    /**
     * A null object leaves the values unchanged, and missing keys become 0, which makes isValid
     * false.
     */
    fun set(data: JSONObject?){
        if(data!=null){
            width = data.optInt("_width")
            height = data.optInt("_height")
            fps = data.optInt("_fps")
        }
    }
    
    fun clone(): VideoQuality {
        return VideoQuality(width, height, fps)
    }

    companion object {
        fun empty(): VideoQuality {
            return VideoQuality(0, 0, 0)
        }
    }

}
