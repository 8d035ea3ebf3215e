/*
 * Event with a Request callback answered by a Response of two views and a done action.
 */
package com.syrorix.framework.event

import android.view.View

class GetVideoViews(
    val request: Request
) {
    interface Request {
        fun response(response: Response)
    }

    class Response(val localVideo: View, val remoteVideo: View, val done: () -> Unit)
}
