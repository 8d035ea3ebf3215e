/*
 * ViewManager builds the call screen's child views inside a caller-supplied root ViewGroup, keeps
 * references to them, and routes bus events, service bindings and host lifecycle callbacks to
 * them. initLayout is the entry point for (re)building the screen: it detaches the current views
 * from their services and the bus, runs init to recreate the children from the config and
 * settings, then registers the new views on FaceHubBus. init adds a NVideoView for RoomAgent calls
 * and a VideoView otherwise. Side panels start slid out or hidden and are revealed later by
 * changeScreen, showPreview and showAcceptView.
 */
package com.syrorix.framework.fragment.component

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubPermissions
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.config.CompanyConfig
import com.syrorix.framework.event.CenteringWhiteBoard
import com.syrorix.framework.event.ChangeScreen
import com.syrorix.framework.event.ChangeVisibleVideoView
import com.syrorix.framework.event.ChangeWhiteBoard
import com.syrorix.framework.event.HideAcceptView
import com.syrorix.framework.event.ShowAcceptView
import com.syrorix.framework.event.ShowPreview
import com.syrorix.framework.event.UpdateConfiguration
import com.syrorix.framework.ext.hide
import com.syrorix.framework.ext.show
import com.syrorix.framework.ext.slideIn
import com.syrorix.framework.ext.slideOut
import com.syrorix.framework.model.WhiteBoardType
import com.syrorix.framework.service.ChatService
import com.syrorix.framework.service.GoogleMapService
import com.syrorix.framework.service.VideoService
import com.syrorix.framework.service.WhiteBoardService
import com.syrorix.framework.view.AcceptView
import com.syrorix.framework.view.ChatView
import com.syrorix.framework.view.FinishView
import com.syrorix.framework.view.GoogleMapView
import com.syrorix.framework.view.NVideoView
import com.syrorix.framework.view.PreviewImageView
import com.syrorix.framework.view.PreviewOtherView
import com.syrorix.framework.view.SnackbarView
import com.syrorix.framework.view.VideoView
import com.syrorix.framework.view.WhiteBoardView
import com.syrorix.framework.view.component.Snackbar
import com.syrorix.framework.webrtc.ScreenCapture

class ViewManager {
    private var chatView: ChatView? = null
    private var nVideoView: NVideoView? = null
    private var videoView: VideoView? = null
    private var googleMapView: GoogleMapView? = null
    private var acceptView: AcceptView? = null
    private var finishView: FinishView? = null
    private var previewImageView: PreviewImageView? = null
    private var snackbarView: SnackbarView? = null
    /**
     * Holds whichever preview is on screen, image or other kind, so showPreview can remove it from
     * the root before adding the next one.
     */
    private var previewView : FrameLayout? = null

    /**
     * Internal rather than private, so it is visible elsewhere in this module.
     */
    internal var whiteBoardView: WhiteBoardView? = null
    /**
     * Clears the root, then adds children in a fixed order; later children are drawn above earlier
     * ones, so the video view sits at the bottom and the snackbar view on top. The map view must
     * come after the video view because addGoogleMapView reads videoView.
     */
    fun init(config: FaceHubConfig, setting: FaceHubSetting, root: ViewGroup) {
        root.removeAllViews()
        addVideoView(config, setting, root)
        addGoogleMapView(config, setting, root)
        addWhiteBoardView(root)
        addChatView(root)
        addAcceptView(root)
        addFinishView(root)
        addSnackbarView(root)
    }

    /**
     * Besides pausing the map, drops any snackbars still queued.
     */
    fun onPause() {
        googleMapView?.onPause()
        snackbarView?.clear()
    }

    /**
     * This and the other lifecycle forwarders reach only the map view; they do nothing when the
     * map is disabled and googleMapView stays null.
     */
    fun onDestroy() {
        googleMapView?.onDestroy()
    }

    fun onSaveInstanceState(outState: Bundle) {
        googleMapView?.onSaveInstanceState(outState)
    }

    fun onLowMemory() {
        googleMapView?.onLowMemory()
    }

    fun onResume() {
        googleMapView?.onResume()
    }

    fun onCreate(savedInstanceState : Bundle?) {
        googleMapView?.onCreate(savedInstanceState)
    }

    /**
     * Passes the service to both video fields; a field that was never created makes its call a
     * no-op.
     */
    fun bind(service: VideoService) {
        videoView?.bind(service)
        nVideoView?.bind(service)
    }

    fun bind(service: GoogleMapService) {
        googleMapView?.bind(service)
    }

    fun bind(service: WhiteBoardService) {
        whiteBoardView?.bind(service)
    }

    fun bind(service: ChatService) {
        chatView?.bind(service)
    }

    /**
     * Registers the views in the reverse of the order unregisterBus uses.
     */
    fun registerBus() {
        videoView?.registerBus()
        nVideoView?.registerBus()

        chatView?.let {
            FaceHubBus.register(it)
        }
        googleMapView?.let {
            FaceHubBus.register(it)
        }
        whiteBoardView?.let {
            FaceHubBus.register(it)
        }
    }

    fun unregisterBus() {
        whiteBoardView?.let {
            FaceHubBus.unregister(it)
        }
        googleMapView?.let {
            FaceHubBus.unregister(it)
        }
        chatView?.let {
            FaceHubBus.unregister(it)
        }
        nVideoView?.unregisterBus()
        videoView?.unregisterBus()
    }

    /**
     * The old views must be unbound and unregistered before init replaces the fields, or they
     * would stay bound to services and subscribed to the bus with no reference left to detach
     * them. The services are not bound to the new views here; separate bind calls do that.
     */
    fun initLayout(config: FaceHubConfig, setting: FaceHubSetting, root: ViewGroup) {
        unbind()
        unregisterBus()
        init(config, setting, root)
        registerBus()
    }

    private fun unbind() {
        videoView?.bind(null)
        nVideoView?.bind(null)
        chatView?.bind(null)
        whiteBoardView?.bind(null)
        googleMapView?.bind(null)
    }

    /**
     * Replaces every child, video included, with the finish view that init created.
     */
    fun showFinishView(root: ViewGroup) {
        root.removeAllViews()
        root.addView(finishView)
        finishView?.let {
            it.show()
        }
    }

    /**
     * Only previewImageView is cleared after release; the other references stay assigned.
     */
    fun dispose(){
        videoView?.release()
        nVideoView?.release()
        whiteBoardView?.release()
        chatView?.release()
        previewImageView?.release()
        previewImageView = null
        googleMapView?.release()
    }

    fun pushSnackbar(s: Snackbar) {
        snackbarView?.push(s)
    }

    /**
     * RoomAgent calls get a NVideoView with its audio and video toggles off. Other calls get a
     * VideoView with screen capture off, and RoomUser calls also lose both toggles. The setting
     * checks below then switch off features on whichever view exists.
     */
    private fun addVideoView(config: FaceHubConfig, setting: FaceHubSetting, root: ViewGroup) {
        if (config.callType == FaceHubConfig.CallType.RoomAgent) {
            nVideoView = NVideoView(root.context)
            root.addView(nVideoView)
            nVideoView?.customizeWithConfig(config, setting)
            nVideoView?.disableAudioToggleButton()
            nVideoView?.disableVideoToggleButton()
        } else {
            videoView = VideoView(root.context)
            root.addView(videoView)
            videoView?.customizeWithConfig(config, setting)
            videoView?.disableScreenCapture()

            if (config.callType == FaceHubConfig.CallType.RoomUser) {
                videoView?.disableAudioToggleButton()
                videoView?.disableVideoToggleButton()
            }
        }

        if (!setting.enableWhiteboard) {
            videoView?.disableWhiteboard()
            nVideoView?.disableWhiteboard()
        }
        if (!setting.enableChat) {
            videoView?.disableChat()
            nVideoView?.disableChat()
        }

        if (!setting.enableSwitchCamera) {
            videoView?.disableSwitchCamera()
            nVideoView?.disableSwitchCamera()
        }

        if (!setting.enableFlashlight) {
            videoView?.disableFlashlight()
            nVideoView?.disableFlashlight()
        }

        if (!setting.enableTermination) {
            videoView?.disableTermination()
            nVideoView?.disableTermination()
        }

        // Swap video, rotate lock and grid apply only to VideoView and have no NVideoView
        // counterpart here.
        if (!setting.enableSwapVideo) {
            videoView?.disableSwapVideo()
        }

        // Disabling video status removes the toggles for every call type, including those that
        // kept them above.
        if (!setting.enableVideoStatus) {
            videoView?.disableAudioToggleButton()
            videoView?.disableVideoToggleButton()
            nVideoView?.disableAudioToggleButton()
            nVideoView?.disableVideoToggleButton()
        }

        if (!setting.showRotateLockButton) {
            videoView?.disableRotateLock()
        }

        if (!setting.showToggleGridButton) {
            videoView?.disableToggleGrid()
        }

        // Screen share always starts off; updateConfiguration can turn it on later.
        videoView?.disableScreenShare()
        nVideoView?.disableScreenShare()

        // Posts the config on the bus so subscribers can react to the newly built views.
        FaceHubBus.post(UpdateConfiguration(config))
    }

    private fun addGoogleMapView(config: FaceHubConfig, setting: FaceHubSetting, root: ViewGroup) {
        // When the map is disabled, only VideoView's map control is switched off; NVideoView gets
        // no such call.
        if (config.enableGoogleMap) {
            googleMapView = GoogleMapView(root.context)
            root.addView(googleMapView)
            if (config.isAgent) {
                googleMapView?.enableAgentMode()
            } else {
                googleMapView?.enableUserMode(setting.enableGoogleMapSearch)
            }
            // Slides the panel out with an empty callback so it starts off screen until
            // changeScreen slides it in.
            googleMapView?.let { it.slideOut {} }
        } else {
            videoView?.disableGoogleMap()
        }
    }

    private fun addWhiteBoardView(root: ViewGroup) {
        whiteBoardView = WhiteBoardView(root.context)
        // Capture starts off for the whiteboard; updateConfiguration decides later whether to
        // enable it.
        whiteBoardView?.disableScreenCapture()
        root.addView(whiteBoardView)
        whiteBoardView?.let { it.slideOut {} }
    }

    private fun addChatView(root: ViewGroup) {
        chatView = ChatView(root.context)
        root.addView(chatView)
        chatView?.let { it.slideOut {} }
    }

    /**
     * Accept and finish views are hidden before they are attached, so neither shows until asked.
     */
    private fun addAcceptView(root: ViewGroup) {
        acceptView = AcceptView(root.context)
        acceptView?.hide()
        root.addView(acceptView)
    }

    private fun addFinishView(root: ViewGroup) {
        finishView = FinishView(root.context)
        finishView?.hide()
        root.addView(finishView)
    }

    private fun addSnackbarView(root: ViewGroup) {
        // The snackbar view is created once and reused on later init calls; removeAllViews has
        // already detached it from the root, so it can be added again.
        snackbarView = snackbarView ?: SnackbarView(root.context)
        root.addView(snackbarView)
    }


    /**
     * Chooses a panel to slide in for the target screen. Camera only makes the video visible
     * again. GoogleMap dereferences activity with !!, so a null activity throws there. It requests
     * location permission, moving to the current position only if granted, then resumes the map
     * and hides the video. The whiteboard variants post the board type before sliding the
     * whiteboard in.
     */
    fun changeScreen(e: ChangeScreen, activity: Activity?, fragment: Fragment) {
        var layout: FrameLayout? = null
        when (e) {
            ChangeScreen.Camera -> {
                FaceHubBus.post(ChangeVisibleVideoView(true))
            }
            ChangeScreen.GoogleMap -> {
                FaceHubPermissions.Builder(activity!!)
                        .withLocation()
                        .on(object : FaceHubPermissions.Listener {
                            override fun granted() {
                                googleMapView?.initCurrentPosition()
                            }

                            override fun rejected() {

                            }

                            override fun notGranted() {}
                        })
                        .request(fragment)
                googleMapView?.onResume()
                FaceHubBus.post(ChangeVisibleVideoView(false))
                // With the map disabled this stays null, so nothing slides in even though the
                // video has already been hidden.
                layout = googleMapView
            }
            ChangeScreen.WhiteBoard -> {
                FaceHubBus.post(ChangeWhiteBoard(WhiteBoardType.DEFAULT))
                layout = whiteBoardView
            }
            ChangeScreen.WhiteBoardMapView -> {
                FaceHubBus.post(ChangeWhiteBoard(WhiteBoardType.GOOGLE_MAP))
                layout = whiteBoardView
            }
            ChangeScreen.WhiteBoardStreetView -> {
                FaceHubBus.post(ChangeWhiteBoard(WhiteBoardType.STREET_VIEW))
                // Only the street view board is also asked to center itself.
                FaceHubBus.post(CenteringWhiteBoard())
                layout = whiteBoardView
            }
            ChangeScreen.Chat -> {
                layout = chatView
            }
        }

        // The whiteboard is redrawn only after its slide-in finishes. For example,
        // WhiteBoardMapView posts GOOGLE_MAP, slides the whiteboard in, and then calls
        // forceUpdate.
        if (layout != null) {
            layout.slideIn {
                if (layout == whiteBoardView) {
                    whiteBoardView?.forceUpdate()
                }
            }
        }
    }

    /**
     * Removes the current preview, then adds a fresh view for the new one. Content is set only
     * after the slide-in callback runs.
     */
    fun showPreview(e: ShowPreview, root: ViewGroup) {
        previewView?.let {
            root.removeView(it)
        }
        if (e.isImage()) {
            // Releases the previous image preview before replacing it; a non-image preview has no
            // separate field and is dropped only by removeView.
            if (previewImageView != null) {
                previewImageView?.release()
            }
            previewImageView = PreviewImageView(root.context)
            previewView = previewImageView
            root.addView(previewView)
            previewImageView?.let {
                it.slideIn {
                    previewImageView?.setPreview(e)
                }
            }
        } else {
            val view = PreviewOtherView(root.context)
            previewView = view
            root.addView(previewView)
            view.let {
                it.slideIn {
                    view.setPreview(e)
                }
            }
        }
    }

    /**
     * Only the VideoView reacts; a NVideoView is not affected.
     */
    fun changeVisibleVideoView(e: ChangeVisibleVideoView) {
        videoView?.videoVisible(e.visible)
    }

    fun showAcceptView(e: ShowAcceptView) {
        acceptView?.show(e)
    }

    fun hideAcceptView(e: HideAcceptView) {
        acceptView?.hide()
    }

    /**
     * Screen share is enabled only when the config asks for it and ScreenCapture reports the
     * device can capture. Otherwise it is disabled on both video views.
     */
    fun updateConfiguration(config: FaceHubConfig) {
        if (config.isScreenSharing && ScreenCapture.canScreenCapture()) {
            videoView?.enableScreenShare()
            nVideoView?.enableScreenShare()
        } else {
            videoView?.disableScreenShare()
            nVideoView?.disableScreenShare()
        }

        // For RoomAgent calls the VideoView's capture state is left untouched, while the
        // whiteboard below still follows isEnableCapture. For example, a RoomAgent config with
        // capture enabled leaves videoView as it was but enables whiteboard capture.
        if (config.callType != FaceHubConfig.CallType.RoomAgent) {
            if (config.isEnableCapture()) {
                videoView?.enableScreenCapture()
            } else {
                videoView?.disableScreenCapture()
            }
        }

        if (config.isEnableCapture()) {
            whiteBoardView?.enableScreenCapture()
        } else {
            whiteBoardView?.disableScreenCapture()
        }
    }

    /**
     * This and changeGrid forward only to VideoView, so they do nothing on RoomAgent screens.
     */
    fun changeRotateButton(state: Boolean) {
        videoView?.changeRotateButton(state)
    }

    fun changeGrid(state: Boolean, grid: CompanyConfig.GridLine) {
        videoView?.changeGrid(state, grid)
    }
}
