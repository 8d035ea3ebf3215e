/*
 * Reports a new call status for a participant index, with LOCAL (-1) as the default index.
 */
package com.syrorix.framework.event

import com.syrorix.framework.webrtc.CallStatus

/**
 * 通話状態を更新する
 */
data class UpdateCallStatus(val callStatus: CallStatus,
                            val index: Int = LOCAL) {

    companion object {
        const val LOCAL = -1
    }

}
