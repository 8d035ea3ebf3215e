/*
 * Shows a file that is not an image as just its name, with two actions that each first post a
 * StoreFile event with the event's bytes, MIME type and name. Open passes the stored file to
 * another app through an ACTION_VIEW intent. Download only reports success with an alert. Unlike
 * the image preview, this view keeps no bitmap, so it needs no release.
 */
package com.syrorix.framework.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.R
import com.syrorix.framework.event.ShowAlert
import com.syrorix.framework.event.ShowPreview
import com.syrorix.framework.event.StoreFile
import com.syrorix.framework.ext.slideOut
import com.syrorix.framework.view.component.IconButtonView

class PreviewOtherView: FrameLayout {

    constructor(context: Context?) : super(context) {
        (context as FragmentActivity).layoutInflater.inflate(R.layout.preview_other, this)

        findViewById<IconButtonView>(R.id.close).setOnClickListener {
            slideOut { }
        }
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    fun setPreview(e: ShowPreview) {

        findViewById<TextView>(R.id.fileName).text = e.fileName
        findViewById<IconButtonView>(R.id.openButton).setOnClickListener {
            // The success callback receives the stored file, so the intent points at the written
            // copy and not at the bytes in memory.
            FaceHubBus.post(StoreFile(e.fileDataBytes, e.mimeType, e.fileName, "").success { file ->
                try {
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(Uri.fromFile(file), e.mimeType)
                    }
                    context.startActivity(intent)
                }catch (ex: java.lang.Exception) {
                    FaceHubBus.post(ShowAlert("ファイルを開けませんでした"))
                }
            })
        }

        findViewById<IconButtonView>(R.id.downloadButton).setOnClickListener {
            FaceHubBus.post(StoreFile(e.fileDataBytes, e.mimeType, e.fileName, "").success {
                val message = context.getString(R.string.message_save_complete)
                FaceHubBus.post(ShowAlert(message))
            })
        }
    }
}
