/*
 * Keeps the chat's messages in one list that backs a ChatAdapter, and changes that list from the
 * user's own actions and from bus events reaching the @Subscribe handlers: received, sent and
 * deleted messages and picked files. Sending goes through the ChatService passed to bind, and that
 * service's own bind is called when the call status turns InCall. release drops the service and
 * empties the list. Files are picked through a StartActivityForResult event, and the pick comes
 * back as a ReceiveActivityResult whose content is read and sent.
 */
package com.syrorix.framework.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.support.v4.app.FragmentActivity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.R
import com.syrorix.framework.event.ChangeScreen
import com.syrorix.framework.event.DeleteChatMessage
import com.syrorix.framework.event.ReceiveActivityResult
import com.syrorix.framework.event.ReceiveMessage
import com.syrorix.framework.event.SendChatMessage
import com.syrorix.framework.event.StartActivityForResult
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.ext.slideOut
import com.syrorix.framework.model.ChatMessage
import com.syrorix.framework.service.ChatService
import com.syrorix.framework.view.component.ChatAdapter
import com.syrorix.framework.view.component.IconButtonView
import com.syrorix.framework.webrtc.CallStatus
import com.squareup.otto.Subscribe

/**
 * The call screen's chat: the message list, a text field with its send button, and a file button.
 * The context must be a FragmentActivity.
 */
class ChatView(context: Context) : FrameLayout(context) {
    /**
     * Null until bind and again after release; while it is null, sending text, sending files and
     * telling the peer of a deletion all stop early.
     */
    private var service: ChatService? = null
    /**
     * The adapter is built on this list, so each change here is followed by notifyDataSetChanged
     * to redraw the list view.
     */
    private val messages = ArrayList<ChatMessage>()
    private val adapter: ChatAdapter

    init {
        // Any other kind of context fails this cast with a ClassCastException; the activity's
        // inflater also serves the adapter.
        val inflater = (context as FragmentActivity).layoutInflater
        inflater.inflate(R.layout.chat_view, this)
        adapter = ChatAdapter(messages, inflater, context)
        findViewById<ListView>(R.id.messageList).adapter = adapter

        findViewById<IconButtonView>(R.id.send).setOnClickListener { send() }

        findViewById<IconButtonView>(R.id.file).setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "*/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            }
            // The picker is only requested here; its result returns as a ReceiveActivityResult
            // with the PICK_CONTENT_CHAT code, which on(ReceiveActivityResult) checks for.
            FaceHubBus.post(StartActivityForResult(intent, ReceiveActivityResult.ID.PICK_CONTENT_CHAT))
        }

        findViewById<IconButtonView>(R.id.close).setOnClickListener {
            // The camera screen is requested at once, not from the slide-out's end callback, which
            // is empty.
            slideOut {}
            FaceHubBus.post(ChangeScreen.Camera)
        }
    }

    fun bind(service: ChatService?) {
        this.service = service
    }

    private fun send() {
        val input = findViewById<EditText>(R.id.messageText)
        val text = input.text.toString()
        // Blank text is not sent.
        if (text.isBlank()) return
        // Checked after the blank test, so with no service the typed text stays in the field
        // rather than being cleared.
        val service = service ?: return

        val chatMessage = ChatMessage.Factory.createMyMessage(text, null)
        // send gives the message its textId, which a later deletion refers to.
        service.send(chatMessage)
        add(chatMessage)
        input.setText("")
    }

    private fun add(chatMessage: ChatMessage) {
        messages.add(chatMessage)
        adapter.notifyDataSetChanged()
    }

    @Subscribe
    fun on(e: UpdateCallStatus) {
        // The service is bound only once a call is in progress.
        if (CallStatus.InCall == e.callStatus) {
            service?.bind()
        }
    }

    @Subscribe
    fun on(e: ReceiveMessage) {
        add(e.chatMessage)
    }

    @Subscribe
    fun on(e: SendChatMessage) {
        add(e.chatMessage)
    }

    @Subscribe
    fun on(e: DeleteChatMessage) {
        // Matched by textId, not by identity, because the event may carry a different object; an
        // id not in the list ends here, and the peer is not told.
        val chatMessage = messages.find { it.textId == e.chatMessage.textId } ?: return
        messages.remove(chatMessage)
        adapter.notifyDataSetChanged()
        // The peer removes its copy too.
        if (e.isMine) {
            service?.removeMessage(chatMessage)
        }
    }

    @Subscribe
    fun on(e: ReceiveActivityResult) {
        if (!e.ok() || e.requestCode != ReceiveActivityResult.ID.PICK_CONTENT_CHAT) return
        val uri = e.data?.data ?: return
        val service = service ?: return

        val resolver = context.contentResolver
        // Reads the whole file into memory on the thread delivering the event; if no stream is
        // returned, the pick is dropped.
        val content = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return
        // A provider that reports no MIME type gets the generic binary type.
        val type = resolver.getType(uri) ?: "application/octet-stream"
        val chatMessage = ChatMessage.Factory.createWithAttachment(fileName(uri), type, content, null)
        service.sendFile(chatMessage)
        add(chatMessage)
    }

    /**
     * The picker's display name, else the last segment of the URI.
     */
    private fun fileName(uri: Uri): String {
        // Reads only the first row's first column; a null cursor or an empty one leaves name null.
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        return name ?: uri.lastPathSegment ?: ""
    }

    fun release() {
        // After this, deletions and sends reach no service until bind is called again.
        service = null
        messages.clear()
        adapter.notifyDataSetChanged()
    }
}
