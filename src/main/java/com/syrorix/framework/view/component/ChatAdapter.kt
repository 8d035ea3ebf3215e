/*
 * Builds chat list rows from a fixed list of ChatMessage values, picking a layout per message type
 * in getView. Rows for own messages, other users' messages and files show a circle-cropped sender
 * icon loaded through Glide. Image payloads are decoded from bytes and resized to a 3:2 box once
 * layout has given them a width. Taps on images or files post a ShowPreview event to FaceHubBus,
 * and the delete control on own messages posts DeleteChatMessage.
 */
package com.syrorix.framework.view.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.R
import com.syrorix.framework.event.DeleteChatMessage
import com.syrorix.framework.event.ShowPreview
import com.syrorix.framework.ext.hide
import com.syrorix.framework.ext.show
import com.syrorix.framework.ext.shown
import com.syrorix.framework.model.ChatMessage

class ChatAdapter(private val chatMessages: List<ChatMessage>, private val inflater: LayoutInflater, private val context: Context): BaseAdapter() {
    /**
     * Every call inflates a new row and ignores the recycled view passed in, so each scroll
     * decodes image bytes again.
     */
    override fun getView(index: Int, view: View?, parent: ViewGroup?): View? {
        val chatMessage = chatMessages[index]
        // The when has no else branch, so adding a value to ChatMessage.Type will not compile
        // until it gets a branch here.
        return when (chatMessage.type) {
            ChatMessage.Type.MyMessage -> createMyMessageView(chatMessage, parent)
            ChatMessage.Type.OtherUserMessage -> createOtherUserMessageView(chatMessage, parent)
            ChatMessage.Type.FileMessage -> createFileMessageView(chatMessage, parent)
            ChatMessage.Type.SystemMessage -> createSystemMessageView(chatMessage, parent)
        }
    }

    override fun getItem(index: Int): Any? {
        return chatMessages[index]
    }

    override fun getItemId(index: Int): Long {
        val item = getItem(index)
        // The id is the message's hashCode, so two messages that hash equally get the same id.
        return item!!.hashCode().toLong()
    }

    override fun getCount(): Int {
        return chatMessages.size
    }

    private fun createMyMessageView(chatMessage: ChatMessage, parent: ViewGroup?): View {
        val row = inflater.inflate(R.layout.message_me, parent, false)

        val icon = row.findViewById<ImageView>(R.id.icon)
        setBitmap(chatMessage.icon, icon)

        val text = row.findViewById<TextView>(R.id.text)
        text.text = chatMessage.text

        // For image attachments the row also shows the decoded picture, and the text becomes the
        // file name even when no bytes are available.
        if (chatMessage.fileMimeType.startsWith("image/")) {
            val img = row.findViewById<ImageView>(R.id.image)

            var data = chatMessage.fileDataBytes()
            if (data != null) {
                // BitmapFactory returns null for bytes it cannot decode, which leaves the image
                // view empty but still shown.
                img.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.count()))
                img.show()

                img.setOnClickListener({
                    FaceHubBus.post(ShowPreview.chatMessage(chatMessage))
                })

                // Auto resize image view.
                val ratioWidth = 3f
                val ratioHeight = 2f
                resizeFitWidth(img, ratioWidth, ratioHeight)
            }
            text.text = chatMessage.fileName
        }

        val delete = row.findViewById<View>(R.id.delete)
        delete.setOnClickListener {
            FaceHubBus.post(DeleteChatMessage.mine(chatMessage.textId))
        }
        // The delete control starts hidden and each long press toggles it; returning true consumes
        // the long press so no ordinary click follows.
        delete.hide()
        row.setOnLongClickListener {
            delete.show(!delete.shown)
            true
        }

        return row
    }

    private fun createOtherUserMessageView(chatMessage: ChatMessage, parent: ViewGroup?): View {
        val row = inflater.inflate(R.layout.message_other, parent, false)

        val icon = row.findViewById<ImageView>(R.id.icon)
        setBitmap(chatMessage.icon, icon)

        val text = row.findViewById<TextView>(R.id.text)
        text.text = chatMessage.text

        return row
    }

    private fun createSystemMessageView(chatMessage: ChatMessage, parent: ViewGroup?): View {
        val row = inflater.inflate(R.layout.message_system, parent, false)

        val text = row.findViewById<TextView>(R.id.text)
        text.text = chatMessage.text

        return row
    }

    /**
     * Only MIME types starting with "image/" get the picture layout; all other files get the
     * generic layout with a tappable wrapper.
     */
    private fun createFileMessageView(chatMessage: ChatMessage, parent: ViewGroup?): View {
        if (chatMessage.fileMimeType.startsWith("image/")) {
            return createImageFileMessageView(chatMessage, parent)
        } else {
            return createOtherFileMessageView(chatMessage, parent)
        }
    }

    private fun createImageFileMessageView(chatMessage: ChatMessage, parent: ViewGroup?): View {
        val row = inflater.inflate(R.layout.message_image, parent, false)

        val icon = row.findViewById<ImageView>(R.id.icon)
        setBitmap(chatMessage.icon, icon)

        val text = row.findViewById<TextView>(R.id.text)
        text.text = chatMessage.fileName

        val img = row.findViewById<ImageView>(R.id.image)
        var data = chatMessage.fileDataBytes()
        // Without bytes the image view stays empty with no click listener, while the file name
        // still shows.
        if (data != null) {
            img.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.count()))

            img.setOnClickListener {
                FaceHubBus.post(ShowPreview.chatMessage(chatMessage))
            }

            // Auto resize image view.
            val ratioWidth = 3f
            val ratioHeight = 2f
            resizeFitWidth(img, ratioWidth, ratioHeight)
        }

        return row
    }

    private fun createOtherFileMessageView(chatMessage: ChatMessage, parent: ViewGroup?): View {
        val row = inflater.inflate(R.layout.message_file, parent, false)

        val icon = row.findViewById<ImageView>(R.id.icon)
        setBitmap(chatMessage.icon, icon)

        val text = row.findViewById<TextView>(R.id.text)
        text.text = chatMessage.fileName

        row.findViewById<View>(R.id.wrapper).setOnClickListener {
            FaceHubBus.post(ShowPreview.chatMessage(chatMessage))
        }

        return row
    }

    /**
     * Height follows the measured width once layout has run, e.g. width 300 at ratio 3:2 gives
     * (300 / 3) * 2 = 200 px; toInt drops any fraction.
     */
    private fun resizeFitWidth(view: View, ratioWidth: Float, ratioHeight: Float) {
        waitLayout(view) {
            val width = view.measuredWidth
            val height = (width / ratioWidth) * ratioHeight
            val layoutParams = view.getLayoutParams()
            layoutParams.height = height.toInt()
            view.setLayoutParams(layoutParams)
        }
    }

    private fun waitLayout(view: View, cb: () -> Unit) {
        view.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // The listener removes itself before calling cb so cb runs once; otherwise
                        // the layout change made in cb would start another global layout and call
                        // it again.
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        cb()
                    }
                }
        )
    }

    /**
     * A null bitmap skips loading and leaves the drawable the layout defines.
     */
    private fun setBitmap(bitmap: Bitmap?, into: ImageView) {
        if (bitmap != null) {
            Glide
                    .with(context)
                    .load(bitmap)
                    .apply(RequestOptions().circleCrop())
                    .into(into)
        }
    }
}
