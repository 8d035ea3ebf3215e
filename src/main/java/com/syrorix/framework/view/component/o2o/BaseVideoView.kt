/*
 * Hosts the local and remote video views of a one-to-one call inside a content frame, wires the
 * call-control buttons either straight to the bound VideoService or to FaceHubBus events, and
 * answers bus events through Otto @Subscribe handlers. Subclasses supply the actual layout moves
 * and the show/hide of the button bar. When UpdateCallStatus reports InCall, the buttons are
 * bound, the remote video is made large, both ViewTouchers are seeded inside that layout callback,
 * the drag listener is attached and an auto-hide is scheduled. isLocalVideoSmall decides which
 * view is the draggable overlay, and the chat, draw and map badges are counted against the screen
 * last announced in current.
 */
package com.syrorix.framework.view.component.o2o

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.R
import com.syrorix.framework.event.ChangeRotateLock
import com.syrorix.framework.event.ChangeScreen
import com.syrorix.framework.event.ChangeScreenCaptureState
import com.syrorix.framework.event.ChangeSessionStatus
import com.syrorix.framework.event.ChangedLayout
import com.syrorix.framework.event.ConnectToLocalVideoTrack
import com.syrorix.framework.event.ConnectToRemoteVideoTrack
import com.syrorix.framework.event.DisconnectRemote
import com.syrorix.framework.event.DoneSwitchCamera
import com.syrorix.framework.event.GoogleMapEvent
import com.syrorix.framework.event.Pause
import com.syrorix.framework.event.PointVideo
import com.syrorix.framework.event.ReceiveClear
import com.syrorix.framework.event.ReceiveDrawPath
import com.syrorix.framework.event.ReceiveMessage
import com.syrorix.framework.event.Resume
import com.syrorix.framework.event.SendMediaStatus
import com.syrorix.framework.event.StoreFile
import com.syrorix.framework.event.SwitchCamera
import com.syrorix.framework.event.SwitchLayout
import com.syrorix.framework.event.ToggleGrid
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.event.UpdateLocalMediaStatus
import com.syrorix.framework.event.UpdateRemoteMediaStatus
import com.syrorix.framework.event.WhiteBoardBackground
import com.syrorix.framework.ext.gone
import com.syrorix.framework.ext.hide
import com.syrorix.framework.ext.show
import com.syrorix.framework.ext.shown
import com.syrorix.framework.model.WhiteBoardType
import com.syrorix.framework.service.VideoService
import com.syrorix.framework.util.Utils
import com.syrorix.framework.util.ViewToucher
import com.syrorix.framework.view.component.IconButtonView
import com.syrorix.framework.view.component.LocalVideoView
import com.syrorix.framework.view.component.PointerView
import com.syrorix.framework.view.component.RemoteVideoView
import com.syrorix.framework.webrtc.CallStatus
import com.squareup.otto.Subscribe

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONException
import org.webrtc.SurfaceViewRenderer

abstract class BaseVideoView : FrameLayout {

    /**
     * Chosen on ACTION_DOWN by hit-testing the two videos; every later event of the same gesture
     * goes to it, and it is null when the press landed outside both.
     */
    private var currentViewToucher: ViewToucher? = null
    var localMediaStatus: UpdateLocalMediaStatus? = null
    var remoteMediaStatus: UpdateRemoteMediaStatus? = null
    var service: VideoService? = null

    /**
     * Ended and cleared by releaseAnimation; nothing in this class assigns it.
     */
    private var spinnerAnimation:ObjectAnimator? = null

    /**
     * Copied from the setting in customizeWithConfig; while true, the toucher setup, dragging,
     * button toggling and auto-hide all return early.
     */
    var disableAnimation = false


    /**
     * True means the local video is the small overlay and the remote one fills the view; flipped
     * by the SwitchLayout handler and read by smallVideoView, initUI and the pointer overlay.
     */
    var isLocalVideoSmall = true
    /**
     * Its tasks run on the timer's own thread, so scheduleAutoHide hops back to the main
     * dispatcher before touching views.
     */
    var autoHideTimer = Timer()

    /**
     * Moves the small overlay; initViewToucher sets its maxScale to 1 so it can be dragged but not
     * zoomed.
     */
    private var smallViewToucher = ViewToucher()
    private var remoteVideoViewToucher = ViewToucher()
    var smallVideoMaxSize = Point(0,0)
    /**
     * Nothing in this class assigns it; toggleButtons and the badge handlers only read it to
     * choose between showButtons and hideButtons.
     */
    var hideButtons: Boolean = false

    private var showVideo = true
    /**
     * True while the view itself is not shown or videoVisible(false) was called; the track-connect
     * and SendMediaStatus handlers ignore their events then.
     */
    private val isHide: Boolean get() = !shown || !showVideo

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * disableAnimation is read at call time by the toucher and drag setup, so this must run before
     * the InCall event for gestures to be skipped.
     */
    fun customizeWithConfig(config: FaceHubConfig, setting: FaceHubSetting) {
        findViewById<RemoteVideoView>(R.id.remoteVideoView).customizeWithConfig(config, setting)
        findViewById<LocalVideoView>(R.id.localVideoView).customizeWithConfig(setting)
        disableAnimation = setting.disableAnimation
    }

    /**
     * initViewToucher runs in the remoteVideoToBig callback so the touchers read the remote-large
     * layout. This runs on every InCall event; setOnClickListener replaces earlier listeners
     * rather than stacking them.
     */
    private fun initAfterInCall() {
        bindButtonsEvent()
        remoteVideoToBig {
            initViewToucher()
        }
        bindVideoDraggable()
    }

    /**
     * Seeds the small toucher from the overlay's current margins and measured size, and the remote
     * toucher from the screen size and the remote video's size.
     */
    fun initViewToucher() {
        if (disableAnimation) return
        smallViewToucher.maxScale = 1f
        initViewToucher(smallViewToucher, smallVideoView())
        initViewToucherWithRemoteMedia(remoteVideoViewToucher)
        remoteVideoViewToucher.enableDoubleTapZoom = true
    }

    private var isLocalVideoMirror = true
    private fun bindButtonsEvent() {

        // The icon follows the boolean returned by the toggle, so it shows the new state, not the
        // tapped one.
        findViewById<LocalVideoView>(R.id.localVideoView).findViewById<IconButtonView>(R.id.localCamera).setOnClickListener {
            service?.let {
                if (it.toggleEnableVideo()) {
                    findViewById<LocalVideoView>(R.id.localVideoView).findViewById<IconButtonView>(R.id.localCamera).changeIcon(R.string.icon_camera_alt)
                } else {
                    findViewById<LocalVideoView>(R.id.localVideoView).findViewById<IconButtonView>(R.id.localCamera).changeIcon(R.string.icon_camera_d)
                }
            }
        }

        findViewById<LocalVideoView>(R.id.localVideoView).findViewById<IconButtonView>(R.id.localMic).setOnClickListener {
            service?.let {
                if (it.toggleEnableAudio()) {
                    findViewById<LocalVideoView>(R.id.localVideoView).findViewById<IconButtonView>(R.id.localMic).changeIcon(R.string.icon_mic_alt)
                } else {
                    findViewById<LocalVideoView>(R.id.localVideoView).findViewById<IconButtonView>(R.id.localMic).changeIcon(R.string.icon_mic_d)
                }
            }
        }
        // Replaces the listener set in initUI that called service.switchCamera directly; after
        // InCall the tap goes through the bus instead.
        findViewById<IconButtonView>(R.id.switchCamera).setOnClickListener {
            FaceHubBus.post(SwitchCamera())
        }
        findViewById<IconButtonView>(R.id.toggleLight).setOnClickListener {
            service?.toggleLight()
        }
        findViewById<IconButtonView>(R.id.screenShare).setOnClickListener {
            // The view's context must be an Activity, otherwise this cast throws.
            service?.switchScreenShare(context as Activity)
        }
        findViewById<IconButtonView>(R.id.rotateLock).setOnClickListener {
            FaceHubBus.post(ChangeRotateLock.TOGGLE)
        }
        findViewById<IconButtonView>(R.id.toggleGrid).setOnClickListener {
            FaceHubBus.post(ToggleGrid())
        }
        findViewById<IconButtonView>(R.id.chat).setOnClickListener {
            FaceHubBus.post(ChangeScreen.Chat)
        }
        findViewById<IconButtonView>(R.id.draw).setOnClickListener {
            FaceHubBus.post(ChangeScreen.WhiteBoard)
        }
        findViewById<IconButtonView>(R.id.map).setOnClickListener {
            FaceHubBus.post(ChangeScreen.GoogleMap)
        }
        findViewById<IconButtonView>(R.id.capture).setOnClickListener {
            takeRemoteView()
        }
        // Both swap buttons post the same event; the SwitchLayout handler works out the direction
        // from isLocalVideoSmall.
        findViewById<LocalVideoView>(R.id.localVideoView).findViewById<IconButtonView>(R.id.localSwitchScreen).setOnClickListener {
            FaceHubBus.post(SwitchLayout())
        }
        findViewById<RemoteVideoView>(R.id.remoteVideoView).findViewById<IconButtonView>(R.id.remoteSwitchScreen).setOnClickListener {
            FaceHubBus.post(SwitchLayout())
        }
    }

    fun initUI() {
        initSmallVideoPosition()
        findViewById<TextView>(R.id.chatNotification).hide()
        findViewById<TextView>(R.id.drawNotification).hide()
        findViewById<TextView>(R.id.mapNotification).hide()
        findViewById<IconButtonView>(R.id.termination).setOnClickListener {
            service?.terminate()
        }
        // A tap on the frame outside any child with its own click handling toggles the button bar.
        setOnClickListener {
            toggleButtons()
        }
        if (isLocalVideoSmall) {
            findViewById<LocalVideoView>(R.id.localVideoView).setExpanded(true)
            findViewById<RemoteVideoView>(R.id.remoteVideoView).setExpanded(false)
        }else{
            findViewById<LocalVideoView>(R.id.localVideoView).setExpanded(false)
            findViewById<RemoteVideoView>(R.id.remoteVideoView).setExpanded(true)
        }
        initCallingLayout()
        // Holds until bindButtonsEvent replaces it on InCall.
        findViewById<IconButtonView>(R.id.switchCamera).setOnClickListener {
            service?.switchCamera()
        }
    }

    fun bind(service: VideoService?) {
        this.service = service
    }

    private fun smallVideoView(): View {
        return when (isLocalVideoSmall) {
            true -> findViewById<LocalVideoView>(R.id.localVideoView)
            false -> findViewById<RemoteVideoView>(R.id.remoteVideoView)
        }
    }

    /**
     * Hit test in the parent's coordinates, using the FrameLayout margins as the view's origin, as
     * applyViewToucher writes them, with inclusive edges. With margins 20,40 and a measured size
     * of 100x80, a point passes for x in 20..120 and y in 40..120.
     */
    private fun inView(view:View, x:Float, y:Float): Boolean {
        val p = view.layoutParams as LayoutParams
        if (p.leftMargin > x || x > p.leftMargin + view.measuredWidth) {
            return false
        }
        if (p.topMargin > y || y > p.topMargin + view.measuredHeight) {
            return false
        }
        return true
    }

    /**
     * The small view is tested first, so where the overlay covers the large video the overlay
     * wins. Returning false on ACTION_DOWN means the frame receives no further events of that
     * gesture, per the Android touch contract.
     */
    private fun bindVideoDraggable() {
        if (disableAnimation) return
        findViewById<FrameLayout>(R.id.content).setOnTouchListener { v, event ->
            val handled = when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    currentViewToucher = when {
                        inView(smallVideoView(), event.x, event.y) -> smallViewToucher
                        inView(findViewById<RemoteVideoView>(R.id.remoteVideoView), event.x, event.y) -> remoteVideoViewToucher
                        else -> null
                    }
                    currentViewToucher?.onTouch(event) ?: false
                }
                MotionEvent.ACTION_UP -> {
                    // Runs on every release, including the end of a drag or pinch, so moving a
                    // video also toggles the buttons.
                    toggleButtons()
                    currentViewToucher?.onTouch(event) ?: false
                }
                else -> {
                    currentViewToucher?.onTouch(event) ?: false
                }
            }
            // After each event the active toucher's position and scale are copied into the
            // target's layout params; with no toucher nothing moves.
            when (currentViewToucher) {
                smallViewToucher -> applyViewToucher(smallViewToucher, smallVideoView())
                remoteVideoViewToucher -> {
                    applyViewToucher(remoteVideoViewToucher, findViewById<RemoteVideoView>(R.id.remoteVideoView))
                    findViewById<RemoteVideoView>(R.id.remoteVideoView).requestLayout()
                }
            }
            handled
        }
    }

    /**
     * Float positions and scaled sizes are truncated toward zero when converted to pixels.
     */
    private fun applyViewToucher(vt: ViewToucher, target:View) {
        val p =  target.layoutParams as LayoutParams
        p.leftMargin = vt.viewX.toInt()
        p.topMargin = vt.viewY.toInt()
        p.width = vt.scaledWidth().toInt()
        p.height = vt.scaledHeight().toInt()
        target.layoutParams = p
    }

    /**
     * Reads measured sizes, which stay zero until the view has been laid out, so this must run
     * after layout, hence the layout callbacks.
     */
    private fun initViewToucher(vt: ViewToucher, view: View) {
        if (disableAnimation) return
        val p = (view.layoutParams) as LayoutParams
        vt.init(context, p.leftMargin, p.topMargin, view.measuredWidth, view.measuredHeight)
    }

    /**
     * Expects at least one remote media, since it indexes the first entry. The ratios are computed
     * before the zero check, but only used when both sides are non-zero.
     */
    private fun initViewToucherWithRemoteMedia(vt: ViewToucher) {
        if (disableAnimation) return
        service?.let { s ->
            val size = s.currentRemoteMedias()[0].videoSize
            val screen = Utils.screenSize(context)
            val wRatio = screen.x.toFloat() / size.x.toFloat()
            val hRatio = screen.y.toFloat() / size.y.toFloat()
            // scale that makes the fitted video fill the whole screen; 1 while the size is unknown
            val scale = if (size.x == 0 || size.y == 0) {
                1f
            } else if (wRatio < hRatio) {
                screen.y / (size.y * wRatio)
            } else {
                screen.x / (size.x * hRatio)
            }
            vt.init(context, 0, 0, screen.x, screen.y, scale)
        }
    }

    /**
     * Flips the bar based only on the hideButtons flag, whatever the subclass currently shows.
     */
    private fun toggleButtons() {
        if (disableAnimation) return
        if (hideButtons) {
            showButtons()
        } else {
            hideButtons()
        }
    }

    /**
     * Fires once after 5 seconds. Each call adds another task to the same timer, and earlier
     * pending tasks are not cancelled.
     */
    fun scheduleAutoHide() {
        if (disableAnimation) return
        autoHideTimer.schedule(object:TimerTask(){
            override fun run() {
                GlobalScope.launch(Dispatchers.Main) {
                    hideButtons()
                }
            }
        }, 5000L)
    }


    /**
     * Releases the GL renderers of both video views; release calls this before ending the spinner
     * animation.
     */
    fun releaseGLViews() {
        findViewById<LocalVideoView>(R.id.localVideoView).release()
        findViewById<RemoteVideoView>(R.id.remoteVideoView).release()
    }

    fun release() {
        releaseGLViews()
        releaseAnimation()
        // Drops a pending auto-hide; a cancelled Timer cannot schedule again, so a fresh one
        // replaces it.
        autoHideTimer.cancel()
        autoHideTimer = Timer()
    }

    private fun releaseAnimation() {
        spinnerAnimation?.end()
        spinnerAnimation = null
    }

    /**
     * Aspect-fits the video inside the view by taking the smaller of the two ratios. View
     * 1080x1920 with video 640x480 gives ratios 1.6875 and 4, so the result is 1080x810. Only the
     * case where both sides are zero returns the view size. If just one side is zero, its ratio is
     * infinite, the other ratio wins, and that side comes out as 0.
     */
    fun fitVideoSize(viewSize: Point, videoSize: Point): Point {
        if (videoSize.x == 0 && videoSize.y == 0) return Point(viewSize.x, viewSize.y)
        val wRatio = viewSize.x.toFloat() / videoSize.x.toFloat()
        val hRatio = viewSize.y.toFloat() / videoSize.y.toFloat()
        val minRatio = Math.min(wRatio, hRatio)
        val w = (videoSize.x * minRatio).toInt()
        val h = (videoSize.y * minRatio).toInt()
        return Point(w, h)
    }






    /**
     * Each layout method takes a callback that callers use to seed the touchers from the new
     * layout, so it should run once the new margins and sizes are in place.
     */
    abstract fun localVideoToBig(callback:()->Unit)
    abstract fun remoteVideoToBig(callback:()->Unit)
    abstract fun hideButtons()
    abstract fun showButtons()
    abstract fun initSmallVideoPosition()
    abstract fun initCallingLayout()

    /**
     * Ignored while hidden, so the renderer is not attached to a track when no video should show.
     */
    @Subscribe open fun on(e: ConnectToLocalVideoTrack) {
        if (isHide) return
        findViewById<LocalVideoView>(R.id.localVideoView).on(e)
    }

    @Subscribe open fun on(e: ConnectToRemoteVideoTrack) {
        if (isHide) return
        findViewById<RemoteVideoView>(R.id.remoteVideoView).on(e)
        // The remote toucher is enabled only when the remote video is the large view.
        if (isLocalVideoSmall) remoteVideoViewToucher.enable = true
    }

    /**
     * Forwarded even while hidden, unlike the connect events, so the remote view always learns of
     * the disconnect.
     */
    @Subscribe open fun on(e: DisconnectRemote) {
        findViewById<RemoteVideoView>(R.id.remoteVideoView).on(e)
    }

    @Subscribe
    @Throws(JSONException::class)open fun on(e: SendMediaStatus) {
        if (isHide) return
        service?.on(e)
    }

    /**
     * Both views update first; only InCall triggers button binding, the layout, toucher and drag
     * setup, and an auto-hide.
     */
    @Subscribe open fun on(e: UpdateCallStatus) {
        findViewById<LocalVideoView>(R.id.localVideoView).on(e)
        findViewById<RemoteVideoView>(R.id.remoteVideoView).on(e)
        if (e.callStatus == CallStatus.InCall) {
            initAfterInCall()
            scheduleAutoHide()
        }
    }

    @Subscribe open fun on(e: UpdateLocalMediaStatus) {
        findViewById<LocalVideoView>(R.id.localVideoView).on(e)
    }

    @Subscribe open fun on(e: UpdateRemoteMediaStatus) {
        findViewById<RemoteVideoView>(R.id.remoteVideoView).on(e)
        // While the local video is large, a remote update carrying a video size re-runs the
        // local-large layout; the empty callback leaves the touchers as they were.
        if (!isLocalVideoSmall && e.hasVideoSize()) {
            localVideoToBig {
            }
        }
    }

    /**
     * The screen last announced through ChangeScreen; the badge handlers compare against it to
     * decide whether to flag unseen activity.
     */
    var current: ChangeScreen = ChangeScreen.Camera

    /**
     * Camera brings the buttons back; each other screen clears its own badge and hides the
     * buttons. Chat also empties the text, which restarts the counter at 1.
     */
    @Subscribe open fun on(e: ChangeScreen) {
        current = e
        when (e) {
            ChangeScreen.Camera -> {
                showButtons()
            }
            ChangeScreen.Chat -> {
                findViewById<TextView>(R.id.chatNotification).hide()
                findViewById<TextView>(R.id.chatNotification).text = ""
                hideButtons()
            }
            ChangeScreen.WhiteBoard -> {
                findViewById<TextView>(R.id.drawNotification).hide()
                hideButtons()
            }
            ChangeScreen.GoogleMap -> {
                findViewById<TextView>(R.id.mapNotification).hide()
                hideButtons()
            }
        }
    }

    @Subscribe open fun on(e: ReceiveMessage) {
        if (current != ChangeScreen.Chat) {
            findViewById<TextView>(R.id.chatNotification).show()
            val count = findViewById<TextView>(R.id.chatNotification).text.toString()
            // The badge text is the unread count: empty becomes "1" and "3" becomes "4". Only this
            // handler and the Chat branch above write it.
            val newCount = when (count) {
                "" -> "1"
                else -> (count.toInt() + 1).toString()
            }
            findViewById<TextView>(R.id.chatNotification).text = newCount
            if (hideButtons) { showButtons() }
        }
    }

    @Subscribe open fun on(e: ReceiveDrawPath) {
        // Only activity on the default board raises the badge, which shows "N" rather than a
        // count.
        if (current != ChangeScreen.WhiteBoard && e.board == WhiteBoardType.DEFAULT){
            findViewById<TextView>(R.id.drawNotification).show()
            findViewById<TextView>(R.id.drawNotification).text = "N"
            if (hideButtons) { showButtons() }
        }
    }

    @Subscribe open fun on(e: ReceiveClear) {
        if (current != ChangeScreen.WhiteBoard && e.board == WhiteBoardType.DEFAULT) {
            findViewById<TextView>(R.id.drawNotification).show()
            findViewById<TextView>(R.id.drawNotification).text = "N"
            if (hideButtons) { showButtons() }
        }
    }

    @Subscribe open fun on(e: WhiteBoardBackground) {
        if (current != ChangeScreen.WhiteBoard && e.board == WhiteBoardType.DEFAULT) {
            findViewById<TextView>(R.id.drawNotification).show()
            findViewById<TextView>(R.id.drawNotification).text = "N"
            if (hideButtons) { showButtons() }
        }
    }

    @Subscribe open fun on(e: GoogleMapEvent.Map.Load) {
        // Uses ChangeScreen.isGoogleMap instead of a plain comparison to decide whether the map is
        // the current screen.
        if (!ChangeScreen.isGoogleMap(current)) {
            findViewById<TextView>(R.id.mapNotification).show()
            findViewById<TextView>(R.id.mapNotification).text = "N"
            if (hideButtons) { showButtons() }
        }
    }

    /**
     * Brings the hidden bar back so the rotate-lock change is visible; the grid handler below does
     * the same.
     */
    @Subscribe open fun on(e: ChangeRotateLock) {
        if (hideButtons) { showButtons() }
    }

    @Subscribe open fun on(e: ToggleGrid) {
        if (hideButtons) { showButtons() }
    }

    @Subscribe open fun on(e: DoneSwitchCamera) {
        // Mirroring is on only for the front camera. The flag is also passed to the pointer
        // overlay in the PointVideo handler.
        isLocalVideoMirror = e == DoneSwitchCamera.front
        findViewById<LocalVideoView>(R.id.localVideoView).localVideoRenderer?.setMirror(isLocalVideoMirror)
    }

    @Subscribe open fun on(e: ChangeSessionStatus) {
        if (e == ChangeSessionStatus.NOT_FOUND) {
            // A NOT_FOUND session is answered by replaying StartSignaling through the same handler
            // that real call-status events use.
            on(UpdateCallStatus(CallStatus.StartSignaling, 0))
        }
    }

    fun disableWhiteBoard() {
        // gone removes the wrapper from layout, so neighbouring buttons close the gap.
        findViewById<FrameLayout>(R.id.drawButtonWrapper).gone()
    }

    fun disableChat() {
        findViewById<FrameLayout>(R.id.chatButtonWrapper).gone()
    }

    fun disableSwitchCamera() {
        findViewById<IconButtonView>(R.id.switchCamera).gone()
    }

    fun disableFlashlight() {
        findViewById<IconButtonView>(R.id.toggleLight).gone()
    }

    fun disableScreenShare() {
        findViewById<IconButtonView>(R.id.screenShare).gone()
    }

    /**
     * Several disable methods have an enable counterpart that calls show; chat, whiteboard, map,
     * termination and camera-switch have none here.
     */
    fun enableScreenShare() {
        findViewById<IconButtonView>(R.id.screenShare).show()
    }

    fun disableRotateLock() {
        findViewById<IconButtonView>(R.id.rotateLock).gone()
    }

    fun enableRotateLock() {
        findViewById<IconButtonView>(R.id.rotateLock).show()
    }

    fun disableToggleGrid() {
        findViewById<IconButtonView>(R.id.toggleGrid).gone()
    }

    fun enableToggleGrid() {
        findViewById<IconButtonView>(R.id.toggleGrid).show()
    }

    fun disableScreenCapture() {
        findViewById<IconButtonView>(R.id.capture).gone()
    }

    fun enableScreenCapture() {
        findViewById<IconButtonView>(R.id.capture).show()
    }

    fun disableTermination() {
        findViewById<IconButtonView>(R.id.termination).gone()
    }

    fun disableSwapVideo() {
        // Forwarded to both views so that neither can start a swap.
        findViewById<LocalVideoView>(R.id.localVideoView).disableReplaceVideo()
        findViewById<RemoteVideoView>(R.id.remoteVideoView).disableReplaceVideo()
    }

    fun disableGoogleMap() {
        findViewById<IconButtonView>(R.id.map).gone()
    }

    /**
     * The overlay shows at once and hides 500 ms later whether or not the capture has returned.
     * Only a non-null bitmap is posted, as a JPEG with quality 80. Without a capture service
     * nothing happens.
     */
    private fun takeRemoteView() {
        GlobalScope.launch(Dispatchers.Main) {
            service?.captureService?.let {
                findViewById<LinearLayout>(R.id.overlayLayout).show()
                it.captureRequest { bmp ->
                    if (bmp != null) {
                        FaceHubBus.post(StoreFile.jpeg(bmp, 80))
                    }
                }
                GlobalScope.launch(Dispatchers.Main) {
                    delay(500)
                    findViewById<LinearLayout>(R.id.overlayLayout).hide()
                }
            }
        }
    }

    fun videoVisible(visible: Boolean) {
        // Also gates the track-connect handlers through isHide.
        showVideo = visible
        when (visible) {
            true -> {
                findViewById<LocalVideoView>(R.id.localVideoView).localVideoRenderer?.show()
                findViewById<RemoteVideoView>(R.id.remoteVideoView).remoteVideoRenderer?.show()
                // The small view is raised last, so it ends on top of the large one.
                when (isLocalVideoSmall) {
                    true -> {
                        bringRemoteVideoToFront()
                        bringLocalVideoToFront()
                    }
                    false -> {
                        bringLocalVideoToFront()
                        bringRemoteVideoToFront()
                    }
                }
            }
            false -> {
                findViewById<LocalVideoView>(R.id.localVideoView).localVideoRenderer?.hide()
                findViewById<RemoteVideoView>(R.id.remoteVideoView).remoteVideoRenderer?.hide()
            }
        }
    }

    fun disableVideoToggleButton() {
        findViewById<LocalVideoView>(R.id.localVideoView).findViewById<IconButtonView>(R.id.localCamera).gone()
    }

    fun disableAudioToggleButton() {
        findViewById<LocalVideoView>(R.id.localVideoView).findViewById<IconButtonView>(R.id.localMic).gone()
        findViewById<IconButtonView>(R.id.localMic2).gone()
    }

    fun bringLocalVideoToFront() {
        findViewById<FrameLayout>(R.id.content).bringChildToFront(findViewById<LocalVideoView>(R.id.localVideoView))
        // Reconnects media after the z-order change; on O and later it is the media of the view
        // just raised, below O the other one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service?.reconnectLocalMedia()
        }else{
            service?.reconnectRemoteMedia()
        }
    }

    fun bringRemoteVideoToFront() {
        findViewById<FrameLayout>(R.id.content).bringChildToFront(findViewById<RemoteVideoView>(R.id.remoteVideoView))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service?.reconnectRemoteMedia()
        }else{
            service?.reconnectLocalMedia()
        }
    }

    /**
     * Only when the local video is the small overlay does this show the remote renderer, posted to
     * the main dispatcher.
     */
    fun readyLocalVideo() {
        if (isLocalVideoSmall) {
            GlobalScope.launch(Dispatchers.Main) {
                findViewById<RemoteVideoView>(R.id.remoteVideoView).remoteVideoRenderer?.show()
            }
        }
    }

    fun changeRotateButton(status: Boolean) {
        // Red when the lock is on, blue when it is off; the grid button below uses green for on.
        val res = if (status) { R.color.red } else { R.color.blue }
        findViewById<IconButtonView>(R.id.rotateLock).setTextColor(ContextCompat.getColor(context, res))
    }

    fun changeGridButton(status: Boolean) {
        val res = if (status) { R.color.green } else { R.color.blue }
        findViewById<IconButtonView>(R.id.toggleGrid).setTextColor(ContextCompat.getColor(context, res))
    }

    @Subscribe open fun on(e: PointVideo) {
        // A disable event clears every pointer and skips the position update.
        if (PointVideo.isDisable(e)) {
            findViewById<PointerView>(R.id.pointer).hideAll()
            return
        }
        findViewById<LocalVideoView>(R.id.localVideoView).localVideoRenderer?.let {
            // The event's point is mapped into the local renderer's current pixel size. The
            // overlay is also told whether the local video is mirrored and whether it is the large
            // view.
            val p = e.point(Point(it.width, it.height))
            findViewById<PointerView>(R.id.pointer).show(p, isLocalVideoMirror, !isLocalVideoSmall)
        }
    }

    @Subscribe open fun on(e: SwitchLayout) {
        if (isLocalVideoSmall) {
            localVideoToBig {
                FaceHubBus.post(ChangedLayout.local())
                initViewToucher()
            }
        }else{
            remoteVideoToBig {
                FaceHubBus.post(ChangedLayout.remote())
                initViewToucher()
            }
        }
        // The flag flips right after the layout call is made, not inside the callback.
        isLocalVideoSmall = !isLocalVideoSmall
    }

    @Subscribe open fun on(e: ChangeScreenCaptureState) {
        when (e) {
            // START and ACTIVE both show green, INACTIVE blue.
            ChangeScreenCaptureState.START, ChangeScreenCaptureState.ACTIVE -> {
                findViewById<IconButtonView>(R.id.screenShare).setTextColor(ContextCompat.getColor(context, R.color.green))
            }
            ChangeScreenCaptureState.INACTIVE -> {
                findViewById<IconButtonView>(R.id.screenShare).setTextColor(ContextCompat.getColor(context, R.color.blue))
            }
        }
    }

    /**
     * Empty; subclasses may override Pause and Resume.
     */
    @Subscribe open fun on(e: Pause) {
    }

    @Subscribe open fun on(e: Resume) {
    }

}
