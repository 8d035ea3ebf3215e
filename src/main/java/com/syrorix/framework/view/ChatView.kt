package com.syrorix.framework.view

import android.content.Context
import android.widget.FrameLayout
import com.syrorix.framework.service.ChatService

/**
 * The call screen's chat.
 */
class ChatView(context: Context) : FrameLayout(context) {
    private var service: ChatService? = null

    fun bind(service: ChatService?) {
        this.service = service
    }

    fun release() {
        service = null
    }
}
