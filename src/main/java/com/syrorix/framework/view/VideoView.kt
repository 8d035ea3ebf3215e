/*
 * Hosts a portrait and a landscape video layout in one frame, shows the one that matches the
 * screen orientation, and forwards most setup, enable and disable calls to both. Event-bus
 * handlers react to rotation, call-status updates, requests for the current video views, local
 * capture and local-video readiness. On each orientation change the hidden layout's GL views are
 * released. The shown layout then takes over the hidden one's media status and its big/small video
 * arrangement. After a 500 ms delay, local media is reconnected when no call is active, or the
 * video swap is replayed during a call.
 */
package com.syrorix.framework.view

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.R
import com.syrorix.framework.config.CompanyConfig
import com.syrorix.framework.event.CaptureLocalVideo
import com.syrorix.framework.event.GetVideoViews
import com.syrorix.framework.event.ReadyLocalVideo
import com.syrorix.framework.event.RotateScreen
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.ext.hide
import com.syrorix.framework.ext.show
import com.syrorix.framework.ext.shown
import com.syrorix.framework.service.VideoService
import com.syrorix.framework.view.component.LocalVideoView
import com.syrorix.framework.view.component.RemoteVideoView
import com.syrorix.framework.view.component.o2o.LandscapeVideoView
import com.syrorix.framework.view.component.o2o.PortraitVideoView
import com.syrorix.framework.webrtc.CallStatus
import com.squareup.otto.Subscribe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoView :  FrameLayout {

    /**
     * Created lazily on first access. Only the single-argument constructor adds it as a child.
     */
    internal val portraitVideoView: PortraitVideoView by lazy {
        PortraitVideoView(context)
    }

    internal val landscapeVideoView: LandscapeVideoView by lazy {
        LandscapeVideoView(context)
    }

    /**
     * Makes registerBus and unregisterBus idempotent, so repeated calls never register or
     * unregister the views twice.
     */
    private var registered = false
    var service: VideoService? = null
    /**
     * Set only by UpdateCallStatus events. changeOrientation and the GetVideoViews callback use it
     * to decide whether remote media and the remote arrangement are handled too.
     */
    var callStatus: CallStatus = CallStatus.NoCall
    /**
     * 90 for portrait and 0 for landscape. It is sent to the service on every orientation change
     * and again in bind.
     */
    private var rotate: Int = 0

    /**
     * Adds both layouts, then applies the current orientation so only one is shown. No service is
     * bound yet, so the changeRotate calls here do nothing, and bind later sends the stored
     * rotate.
     */
    constructor(context: Context?): super(context) {
        addView(portraitVideoView)
        addView(landscapeVideoView)
        changeOrientation(resources.configuration.orientation)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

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

    fun initLayout() {
        portraitVideoView.initUI()
        landscapeVideoView.initUI()
    }

    fun customizeWithConfig(config: FaceHubConfig, setting: FaceHubSetting) {
        portraitVideoView.customizeWithConfig(config, setting)
        landscapeVideoView.customizeWithConfig(config, setting)
    }

    /**
     * Stores the service for later orientation changes and GetVideoViews callbacks. It also pushes
     * the current rotate so the service matches the orientation picked before binding.
     */
    fun bind(service: VideoService?) {
        this.service = service;
        portraitVideoView.bind(service)
        landscapeVideoView.bind(service)
        service?.changeRotate(rotate)
    }

    /**
     * Registers both child layouts as well, so they receive bus events even while hidden.
     */
    fun registerBus() {
        if (registered) return
        registered = true
        FaceHubBus.register(this)
        FaceHubBus.register(portraitVideoView)
        FaceHubBus.register(landscapeVideoView)
    }

    /**
     * Unregisters in the reverse order of registerBus.
     */
    fun unregisterBus() {
        if (!registered) return
        registered = false
        FaceHubBus.unregister(landscapeVideoView)
        FaceHubBus.unregister(portraitVideoView)
        FaceHubBus.unregister(this)
    }

    @Subscribe
    fun on(e: RotateScreen) {
        // A RotateScreen event without a configuration is ignored.
        e.config?.let {
            changeOrientation(it.orientation)
        }
    }

    @Subscribe
    fun on(e: UpdateCallStatus) {
        callStatus = e.callStatus
    }

    @Subscribe
    fun on(e: GetVideoViews) {
        // The local and remote views come from the getters, so they belong to whichever layout is
        // shown at the time of the request. The callback always reconnects local media, and
        // reconnects remote media only while callStatus is InCall.
        e.request.response(
            GetVideoViews.Response(
                localVideoView, remoteVideoView, fun () {
                    service?.reconnectLocalMedia()
                    if (callStatus == CallStatus.InCall)
                        service?.reconnectRemoteMedia()
                }
            )
        )
    }

    /**
     * Orientations other than portrait or landscape fall through the when and change nothing,
     * including rotate.
     */
    private fun changeOrientation(orientation: Int) {
        when(orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                rotate = 90
                service?.changeRotate(rotate)
                portraitVideoView.show()
                landscapeVideoView.hide()
                // Frees the GL views of the layout just hidden, so only the visible layout keeps
                // renderers.
                landscapeVideoView.releaseGLViews()
                portraitVideoView.initSmallVideoPosition()
                // Carries the local media status over from the layout that was showing until now,
                // when it has one.
                landscapeVideoView.localMediaStatus?.let {
                    portraitVideoView.on(it)
                }
                // In portrait the buttons are shown whether or not a call is active.
                portraitVideoView.showButtons()
                if (callStatus == CallStatus.InCall) {
                    landscapeVideoView.remoteMediaStatus?.let {
                        portraitVideoView.on(it)
                    }
                    // Give the newly shown layout time before carrying over the big/small video arrangement
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(500)
                        // Replays the swap from the landscape layout. If local was not small
                        // there, local becomes big, and the callback brings local and then remote
                        // to the front so remote ends on top. Otherwise remote becomes big and
                        // local ends on top.
                        if (!landscapeVideoView.isLocalVideoSmall)
                            portraitVideoView.localVideoToBig {
                                portraitVideoView.bringLocalVideoToFront()
                                portraitVideoView.bringRemoteVideoToFront()
                            }
                        else
                            portraitVideoView.remoteVideoToBig {
                                portraitVideoView.bringRemoteVideoToFront()
                                portraitVideoView.bringLocalVideoToFront()
                            }

                        // Copied after the swap is started, so the next rotation reads the
                        // arrangement this layout now has.
                        portraitVideoView.isLocalVideoSmall = landscapeVideoView.isLocalVideoSmall
                    }
                } else {
                    // Outside a call, the calling layout is set up only when animation is not
                    // disabled. Local media is still reconnected 500 ms later either way.
                    if (!portraitVideoView.disableAnimation)
                        portraitVideoView.initCallingLayout()
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(500)
                        service?.reconnectLocalMedia()
                        portraitVideoView.isLocalVideoSmall = landscapeVideoView.isLocalVideoSmall
                    }
                }
            }
            // Mirrors the portrait branch with rotate 0, except that here buttons are shown only
            // during a call.
            Configuration.ORIENTATION_LANDSCAPE -> {
                rotate = 0
                service?.changeRotate(rotate)
                landscapeVideoView.show()
                portraitVideoView.hide()
                portraitVideoView.releaseGLViews()
                landscapeVideoView.initSmallVideoPosition()
                portraitVideoView.localMediaStatus?.let {
                    landscapeVideoView.on(it)
                }
                if (callStatus == CallStatus.InCall) {
                    landscapeVideoView.showButtons()

                    portraitVideoView.remoteMediaStatus?.let {
                        landscapeVideoView.on(it)
                    }
                    GlobalScope.launch(Dispatchers.Main) {
                        delay(500)
                        // Same swap rule as in portrait, now reading the portrait layout's
                        // isLocalVideoSmall.
                        if (!portraitVideoView.isLocalVideoSmall)
                            landscapeVideoView.localVideoToBig {
                                landscapeVideoView.bringLocalVideoToFront()
                                landscapeVideoView.bringRemoteVideoToFront()
                            }
                        else
                            landscapeVideoView.remoteVideoToBig {
                                landscapeVideoView.bringRemoteVideoToFront()
                                landscapeVideoView.bringLocalVideoToFront()
                            }

                        landscapeVideoView.isLocalVideoSmall = portraitVideoView.isLocalVideoSmall
                    }
                } else {
                    if (!landscapeVideoView.disableAnimation)
                        landscapeVideoView.initCallingLayout()
                    GlobalScope.launch(Dispatchers.Main) {
                        kotlinx.coroutines.delay(500)
                        service?.reconnectLocalMedia()
                        landscapeVideoView.isLocalVideoSmall = portraitVideoView.isLocalVideoSmall
                    }
                }
            }
        }
    }

    @Subscribe
    fun on(e: CaptureLocalVideo) {
        // Looks up the local view in whichever layout is currently shown, the same way the
        // localVideoView getter does.
        val localVideoView = if (portraitVideoView.shown)
            portraitVideoView.findViewById<LocalVideoView>(R.id.localVideoView)
        else
            landscapeVideoView.findViewById<LocalVideoView>(R.id.localVideoView)

        // With no renderer yet, the callback gets null and no capture runs.
        if (localVideoView.localVideoRenderer == null) {
            e.callback(null)
            return
        }

        // The renderer was just checked non-null, so the forced unwrap holds unless it changes in
        // between.
        CaptureLocalVideo.Process.execute(localVideoView.localVideoRenderer!!, e)
    }

    @Subscribe
    fun on(e: ReadyLocalVideo) {
        // Both layouts are readied, so the hidden one is prepared if the orientation changes
        // later.
        portraitVideoView.readyLocalVideo()
        landscapeVideoView.readyLocalVideo()
    }

    /**
     * Switching to a room only turns off the whiteboard in both layouts.
     */
    fun changeToRoom() {
        disableWhiteboard()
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
    fun disableRotateLock() {
        portraitVideoView.disableRotateLock()
        landscapeVideoView.disableRotateLock()
    }

    fun enableScreenShare() {
        portraitVideoView.enableScreenShare()
        landscapeVideoView.enableScreenShare()
    }

    fun disableScreenCapture() {
        portraitVideoView.disableScreenCapture()
        landscapeVideoView.disableScreenCapture()
    }

    fun enableScreenCapture() {
        portraitVideoView.enableScreenCapture()
        landscapeVideoView.enableScreenCapture()
    }

    fun disableGoogleMap() {
        portraitVideoView.disableGoogleMap()
        landscapeVideoView.disableGoogleMap()
    }

    fun disableTermination() {
        portraitVideoView.disableTermination()
        landscapeVideoView.disableTermination()
    }

    fun disableSwapVideo() {
        portraitVideoView.disableSwapVideo()
        landscapeVideoView.disableSwapVideo()
    }

    fun disableToggleGrid() {
        portraitVideoView.disableToggleGrid()
        landscapeVideoView.disableToggleGrid()
    }

    /**
     * Releases both layouts. Bus registration is separate and is undone only by unregisterBus.
     */
    fun release() {
        portraitVideoView.release()
        landscapeVideoView.release()
    }

    fun videoVisible(visible: Boolean) {
        portraitVideoView.videoVisible(visible)
        landscapeVideoView.videoVisible(visible)
    }

    fun disableVideoToggleButton() {
        portraitVideoView.disableVideoToggleButton()
        landscapeVideoView.disableVideoToggleButton()
    }

    fun disableAudioToggleButton() {
        portraitVideoView.disableAudioToggleButton()
        landscapeVideoView.disableAudioToggleButton()
    }

    /**
     * Resolved on every access rather than cached, so it follows the layout currently shown.
     */
    private val localVideoView: LocalVideoView  get() {
        return if (portraitVideoView.shown)
            portraitVideoView.findViewById(R.id.localVideoView)
        else
            landscapeVideoView.findViewById(R.id.localVideoView)
    }

    /**
     * Resolved per access like localVideoView, from the shown layout.
     */
    private val remoteVideoView: RemoteVideoView  get() {
        return if (portraitVideoView.shown)
            portraitVideoView.findViewById(R.id.remoteVideoView)
        else
            landscapeVideoView.findViewById(R.id.remoteVideoView)
    }

    /**
     * Applies the rotate-button state to both layouts so it survives an orientation change.
     */
    fun changeRotateButton(state: Boolean) {
        portraitVideoView.changeRotateButton(state)
        landscapeVideoView.changeRotateButton(state)
    }

    /**
     * Passes the grid state and line settings to both layouts.
     */
    fun changeGrid(state: Boolean, grid: CompanyConfig.GridLine) {
        portraitVideoView.changeGrid(state, grid)
        landscapeVideoView.changeGrid(state, grid)
    }
}
