/*
 * Turns each "message:lockScreen" socket event into a rotate-lock event on FaceHubBus: true
 * "_isLocked" posts LOCK, while false or a missing key posts UNLOCK.
 */
package com.syrorix.framework.service

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.event.ChangeRotateLock
import com.syrorix.framework.socket.SocketIO
import org.json.JSONObject

class LockService(val socket: SocketIO) {
    fun bind() {
        socket.on("message:lockScreen") { onLockScreen(it[0] as JSONObject) }
    }

    private fun onLockScreen(data: JSONObject) {
        FaceHubBus.post(
            if (data.optBoolean("_isLocked")) ChangeRotateLock.LOCK
            else ChangeRotateLock.UNLOCK
        )
    }
}
