/*
 * Hosts a portrait and a landscape call layout and keeps exactly one shown for the current
 * orientation. Configuration changes arrive as RotateScreen events and are handled by
 * changeOrientation. It swaps the visible child, hands over local media status and bigVideo, tells
 * the service the rotation, and after a delay reconnects media and relays out. Bus events reach
 * this view and both children only between registerBus and unregisterBus. Feature toggles and
 * lifecycle calls are forwarded to both children so either one matches when it becomes visible.
 */
package com.syrorix.framework.view

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.R
import com.syrorix.framework.event.CaptureLocalVideo
import com.syrorix.framework.event.RotateScreen
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.ext.hide
import com.syrorix.framework.ext.show
import com.syrorix.framework.ext.shown
import com.syrorix.framework.service.VideoService
import com.syrorix.framework.view.component.LocalVideoView
import com.syrorix.framework.view.component.room.NLandscapeVideoView
import com.syrorix.framework.view.component.room.NPortraitVideoView
import com.syrorix.framework.webrtc.CallStatus
import com.squareup.otto.Subscribe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NVideoView : FrameLayout {

    /**
     * Forwarded to both children by bind. When it is null, changeOrientation just skips the rotate
     * and reconnect calls.
     */
    var service : VideoService? = null
    /**
     * Holds only the status of the call at index 0.
     */
    var callStatus = CallStatus.NoCall
    /**
     * Rotation sent to the service: 90 in portrait and 0 in landscape. Other orientations leave it
     * unchanged.
     */
    private var rotate = 0

    /**
     * Lazy, so the first access creates it: the addView calls in the one-argument constructor.
     */
    private val portraitVideoView : NPortraitVideoView by lazy {
        NPortraitVideoView(context)
    }

    private val landscapeVideoView : NLandscapeVideoView by lazy {
        NLandscapeVideoView(context)
    }

    constructor(context: Context?, attrs : AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * The orientation call here runs before any service is bound, so it only swaps visibility. Its
     * delayed reconnect uses whatever service is bound 500 ms later.
     */
    constructor(context : Context?) : super(context) {
        // addView(portraitViewの初期化)
        addView(portraitVideoView)
        addView(landscapeVideoView)

        changeOrientation(resources.configuration.orientation)
    }

    /**
     * Initializes both children, including the hidden one.
     */
    fun initLayout() {
        portraitVideoView.initUI()
        landscapeVideoView.initUI()
    }

    fun customizeWithConfig(config: FaceHubConfig, setting: FaceHubSetting) {
        portraitVideoView.customizeWithConfig(config, setting)
        landscapeVideoView.customizeWithConfig(config, setting)
    }

    /**
     * Sends the current rotate value, so a service bound after an orientation change still gets
     * it.
     */
    fun bind(service: VideoService?) {
        this.service = service
        portraitVideoView.bind(service)
        landscapeVideoView.bind(service)
        service?.changeRotate(rotate)
    }

    /**
     * Makes registerBus and unregisterBus no-ops when already in that state, so nothing is
     * registered or unregistered twice.
     */
    private var registered = false

    fun registerBus() {
        if (registered) return
        registered = true

        FaceHubBus.register(this@NVideoView)
        FaceHubBus.register(portraitVideoView)
        FaceHubBus.register(landscapeVideoView)
    }

    fun unregisterBus() {
        if (!registered) return
        registered = false

        // Unregisters in the reverse order of registerBus.
        FaceHubBus.unregister(landscapeVideoView)
        FaceHubBus.unregister(portraitVideoView)
        FaceHubBus.unregister(this@NVideoView)
    }

    @Subscribe
    fun on(e : RotateScreen) {
        // A null config is ignored. Otherwise the switch runs on the main dispatcher, since it
        // changes views.
        e.config?.let {
            GlobalScope.launch(Dispatchers.Main) {
                changeOrientation(it.orientation)
            }
        }
    }

    @Subscribe
    fun on(e : UpdateCallStatus) {
        // Events for any other index are ignored.
        if (e.index == 0) {
            callStatus = e.callStatus
        }
    }

    /**
     * Each branch shows one child, hides the other and releases its GL views. It then passes the
     * hidden child's local media status and bigVideo to the shown one, so the new layout starts
     * from the same state.
     */
    private fun changeOrientation(orientation: Int) {

        when(orientation) {

            Configuration.ORIENTATION_PORTRAIT -> {
                rotate = 90
                service?.changeRotate(rotate)

                portraitVideoView.show()
                landscapeVideoView.hide()
                landscapeVideoView.releaseGLViews()

                portraitVideoView.showButtons()
                landscapeVideoView.findViewById<LocalVideoView>(R.id.localVideoView).mediaStatus?.let {
                    portraitVideoView.on(it)
                }
                portraitVideoView.bigVideo = landscapeVideoView.bigVideo

                // After 500 ms on the main dispatcher, remote media is reconnected, then local
                // media, then the shown view relays out. GlobalScope means this still runs if the
                // view is released in the meantime.
                GlobalScope.launch(Dispatchers.Main) {
                    delay(500)
                    service?.reconnectRemoteMedia()
                    service?.reconnectLocalMedia()
                    portraitVideoView.relayoutVideos()
                }
            }

            Configuration.ORIENTATION_LANDSCAPE -> {
                rotate = 0
                service?.changeRotate(rotate)

                landscapeVideoView.show()
                portraitVideoView.hide()
                portraitVideoView.releaseGLViews()

                landscapeVideoView.showButtons()
                portraitVideoView.findViewById<LocalVideoView>(R.id.localVideoView).mediaStatus?.let {
                    landscapeVideoView.on(it)
                }
                landscapeVideoView.bigVideo = portraitVideoView.bigVideo

                GlobalScope.launch(Dispatchers.Main) {
                    delay(500)
                    service?.reconnectRemoteMedia()
                    service?.reconnectLocalMedia()
                    landscapeVideoView.relayoutVideos()
                }
            }

            else -> { }
        }
    }

    @Subscribe
    fun on(e : CaptureLocalVideo) {

        // Captures from the local renderer of the portrait child if it is shown, and otherwise
        // from the landscape child. With no renderer, the callback gets null instead of the
        // capture running.
        when {
            portraitVideoView.shown -> {
                val videoView =
                    portraitVideoView.findViewById<LocalVideoView>(R.id.localVideoView).localVideoRenderer
                if (videoView != null) {
                    CaptureLocalVideo.Process.execute(videoView, e)
                } else {
                    e.callback(null)
                }
            }
            else -> {
                val videoView =
                    landscapeVideoView.findViewById<LocalVideoView>(R.id.localVideoView).localVideoRenderer
                if (videoView != null) {
                    CaptureLocalVideo.Process.execute(videoView, e)
                } else {
                    e.callback(null)
                }
            }
        }


    }

    /**
     * Releases both children only; bus registration is undone separately by unregisterBus.
     */
    fun release() {
        portraitVideoView.release()
        landscapeVideoView.release()
    }

    /**
     * This and the toggles below forward to both children, so the setting holds across an
     * orientation switch.
     */
    fun disableVideoToggleButton() {
        portraitVideoView.disableVideoToggleButton()
        landscapeVideoView.disableVideoToggleButton()
    }

    fun disableAudioToggleButton() {
        portraitVideoView.disableAudioToggleButton()
        landscapeVideoView.disableAudioToggleButton()
    }

    fun disableWhiteboard() {
        portraitVideoView.disableWhiteBoard()
        landscapeVideoView.disableWhiteBoard()
    }

    fun disableChat() {
        portraitVideoView.disableChat()
        landscapeVideoView.disableChat()
    }

    fun disableSwitchCamera() {
        portraitVideoView.disableSwitchCamera()
        landscapeVideoView.disableSwitchCamera()
    }

    fun disableFlashlight() {
        portraitVideoView.disableFlashlight()
        landscapeVideoView.disableFlashlight()
    }

    fun disableScreenShare() {
        portraitVideoView.disableScreenShare()
        landscapeVideoView.disableScreenShare()
    }

    /**
     * Undoes disableScreenShare on both children.
     */
    fun enableScreenShare() {
        portraitVideoView.enableScreenShare()
        landscapeVideoView.enableScreenShare()
    }

    fun disableTermination() {
        portraitVideoView.disableTermination()
        landscapeVideoView.disableTermination()
    }
}
