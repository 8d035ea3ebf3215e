/*
 * Describes an id's video and audio flags, video size and optional extra JSON, and can be limited
 * to one CallStatus.
 */
package com.syrorix.framework.event

import android.graphics.Point
import com.syrorix.framework.webrtc.CallStatus
import org.json.JSONObject

data class SendMediaStatus(
    val id: String,
    val video: Boolean,
    val audio: Boolean,
    val videoSize: Point,
    val append: JSONObject? = null
) {
    /**
     * Null means no limit; being declared outside the constructor, it is ignored by equals,
     * hashCode and copy.
     */
    var callStatus: CallStatus? = null

    /**
     * Mutates and returns this same instance, so it can be chained right after construction.
     */
    fun only(cs: CallStatus?): SendMediaStatus {
        this.callStatus = cs
        return this
    }

    /**
     * For example, only(null) matches every status, while only(X) matches just X.
     */
    fun isValid(status: CallStatus) = callStatus == null || callStatus == status
}
