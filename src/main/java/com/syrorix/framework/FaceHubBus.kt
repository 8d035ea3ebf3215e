/*
 * Single process-wide Otto bus whose post logs each event and delivers it on the main thread,
 * while register and unregister pass straight through.
 */
package com.syrorix.framework

import android.os.Handler
import android.os.Looper

import com.syrorix.framework.util.Utils
import com.squareup.otto.Bus

object FaceHubBus {
    private val BUS = Bus()
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun post(event: Any) {
        // Otto's default Bus enforces the main thread, so posts from other threads are queued onto
        // the main looper.
        if (Looper.myLooper() ==  Looper.getMainLooper()) {
            Utils.debug("POST: " + event);
            BUS.post(event)
        } else {
            handler.post {
                Utils.debug("POST: [T]: " + event);
                BUS.post(event)
            }
        }
    }

    @JvmStatic
    fun register(target: Any) {
        BUS.register(target)
    }

    @JvmStatic
    fun unregister(target: Any) {
        BUS.unregister(target)
    }
}
