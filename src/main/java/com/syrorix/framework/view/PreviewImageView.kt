/*
 * Shows an image preview from a ShowPreview event. The bytes are decoded into a bitmap that this
 * view holds, and the image is shown in a touchable container. A tap on that container fades the
 * header and footer out or back in. While those bars are hidden the download button does nothing;
 * while they are shown it posts a StoreFile event and, on success, an alert. The kept bitmap is
 * recycled by the next setPreview or by release, so call release when the preview is thrown away.
 */
package com.syrorix.framework.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.R
import com.syrorix.framework.event.ShowAlert
import com.syrorix.framework.event.ShowPreview
import com.syrorix.framework.event.StoreFile
import com.syrorix.framework.ext.fadeIn
import com.syrorix.framework.ext.fadeOut
import com.syrorix.framework.ext.slideOut
import com.syrorix.framework.view.component.IconButtonView
import com.syrorix.framework.view.component.TouchableLayout
import com.nineoldandroids.animation.AnimatorSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PreviewImageView: FrameLayout {

    /**
     * Decoded image now on screen, owned by this view and recycled before it is replaced or on
     * release.
     */
    private var bitmap: Bitmap? = null

    constructor(context: Context?) : super(context) {
        (context as FragmentActivity).layoutInflater.inflate(R.layout.preview_image, this)

        findViewById<IconButtonView>(R.id.close).setOnClickListener {
            // Closing only slides the view out; the bitmap stays in memory until release or the
            // next setPreview.
            slideOut { }
        }
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    fun setPreview(e: ShowPreview) {

        findViewById<TextView>(R.id.fileName).text = e.fileName
        // whether the header and footer are currently visible; a repeated call keeps their state
        var show = findViewById<LinearLayout>(R.id.header).alpha > 0f
        // Each call replaces this listener, so it captures this event and this call's show flag.
        findViewById<IconButtonView>(R.id.downloadButton).setOnClickListener {
            if (!show)return@setOnClickListener
            FaceHubBus.post(StoreFile(e.fileDataBytes, e.mimeType, e.fileName, "").success {
                val message = context.getString(R.string.message_save_complete)
                FaceHubBus.post(ShowAlert(message))
            })
        }

        // The previous image is recycled before the new one is decoded, so two full bitmaps are
        // not held at once.
        bitmap?.recycle()
        bitmap = BitmapFactory.decodeByteArray(e.fileDataBytes, 0, e.fileDataBytes.size)
        findViewById<ImageView>(R.id.preview).setImageBitmap(bitmap)
        // The container gets the image view and the decoded pixel size, for example 1920 by 1080.
        findViewById<TouchableLayout>(R.id.previewContainer).init(findViewById(R.id.preview), bitmap!!.width, bitmap!!.height)
        findViewById<TouchableLayout>(R.id.previewContainer).clickListener = {
            GlobalScope.launch(Dispatchers.Main) {
                // Both bars share one AnimatorSet, so they fade in or out together.
                if (show) {
                    val anim = AnimatorSet()
                    findViewById<LinearLayout>(R.id.header).fadeOut(anim)
                    findViewById<LinearLayout>(R.id.footer).fadeOut(anim)
                    anim.start()
                } else {
                    val anim = AnimatorSet()
                    findViewById<LinearLayout>(R.id.header).fadeIn(anim)
                    findViewById<LinearLayout>(R.id.footer).fadeIn(anim)
                    anim.start()
                }
                // The flag flips after the animation starts, so the next tap runs the opposite
                // fade and the download button follows the new visibility.
                show = !show
            }
        }
    }

    fun release() {
        bitmap?.recycle()
        bitmap = null
    }
}
