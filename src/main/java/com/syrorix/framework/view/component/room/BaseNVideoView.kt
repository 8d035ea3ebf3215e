/*
 * Builds an abstract Android frame layout for a multi-party video room. It holds a local video
 * view and a growing set of remote video views inside the videos container, and keeps them up to
 * date from bus events delivered to the @Subscribe handlers: track connections, call and media
 * status, disconnects, blinding and chat or drawing notifications. allVideoViews is the ordered
 * list handed to the subclass's layoutBig or layoutTile. When bigVideo is set, its first entry is
 * the enlarged view, and switch-screen buttons and drag-and-drop reorder that list before
 * relayoutVideos animates the result. Callers bind a service and run initUI before room events
 * arrive, so that the local view and one remote placeholder exist.
 */
package com.syrorix.framework.view.component.room

import android.app.Activity
import android.content.Context
import android.graphics.PointF
import android.support.transition.ChangeBounds
import android.support.transition.TransitionManager
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.daimajia.easing.Skill
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.R
import com.syrorix.framework.event.ChangeBlind
import com.syrorix.framework.event.ChangeOwner
import com.syrorix.framework.event.ChangeScreen
import com.syrorix.framework.event.ChangeScreenCaptureState
import com.syrorix.framework.event.ConnectToLocalVideoTrack
import com.syrorix.framework.event.ConnectToRemoteVideoTrack
import com.syrorix.framework.event.DisconnectRemote
import com.syrorix.framework.event.DoneSwitchCamera
import com.syrorix.framework.event.Pause
import com.syrorix.framework.event.ReceiveClear
import com.syrorix.framework.event.ReceiveDrawPath
import com.syrorix.framework.event.ReceiveMessage
import com.syrorix.framework.event.Resume
import com.syrorix.framework.event.SendMediaStatus
import com.syrorix.framework.event.SwitchCamera
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.event.UpdateLocalMediaStatus
import com.syrorix.framework.event.UpdateRemoteMediaStatus
import com.syrorix.framework.event.WhiteBoardBackground
import com.syrorix.framework.ext.animationHeight
import com.syrorix.framework.ext.animationWidth
import com.syrorix.framework.ext.animationX
import com.syrorix.framework.ext.animationY
import com.syrorix.framework.ext.gone
import com.syrorix.framework.ext.hide
import com.syrorix.framework.ext.show
import com.syrorix.framework.ext.shown
import com.syrorix.framework.service.VideoService
import com.syrorix.framework.service.video.room.RoomAgent
import com.syrorix.framework.service.video.room.RoomPlay
import com.syrorix.framework.util.Utils
import com.syrorix.framework.view.component.IconButtonView
import com.syrorix.framework.view.component.LocalVideoView
import com.syrorix.framework.view.component.RemoteVideoView
import com.syrorix.framework.view.component.VideoView
import com.syrorix.framework.webrtc.CallStatus
import com.syrorix.framework.webrtc.Media
import com.syrorix.framework.webrtc.RemoteMedia
import com.nineoldandroids.animation.AnimatorSet
import com.squareup.otto.Subscribe

import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException

abstract class BaseNVideoView : FrameLayout {
    var service: VideoService? = null

    /**
     * One-shot guard for clearRemoteViews. Only that method sets it, always to true, so the remote
     * lists are reset at most once per instance.
     */
    private var connected = false

    /**
     * Remote views addressed by position: each view's index is this list's size when it was
     * created. Event handlers look views up here by that index. removeVideoView leaves entries in
     * place, so the positions of later views do not shift.
     */
    private var allRemoteVideoViews = ArrayList<RemoteVideoView>()

    /**
     * Remote views currently placed in the videos container. removeVideoView drops entries from
     * here, unlike allRemoteVideoViews.
     */
    var remoteVideoViews = ArrayList<RemoteVideoView>()

    /**
     * Layout order of every displayed view, local view included. Layouts, hit tests and swaps all
     * work on this order.
     */
    private var allVideoViews = ArrayList<VideoView>()

    /**
     * This class only reads this flag. toggleButtons and the notification handlers use it to
     * choose between showButtons and hideButtons.
     */
    var hideButtons = false
    var autoHideTimer = Timer()

    abstract fun showButtons()

    abstract fun hideButtons()

    /**
     * Last screen posted through ChangeScreen. The notification handlers badge chat or drawing
     * only while the user is on another screen.
     */
    var current = ChangeScreen.Camera

    /**
     * Track-connection and media-status events are ignored while this view is not shown.
     */
    private val isHide: Boolean
        get() {
            return !this.shown
        }

    var setting: FaceHubSetting? = null
    var config: FaceHubConfig? = null

    /**
     * Keeps config and setting so that remote views created later by newRemoteVideoView get the
     * same customisation. Views that already exist are customised here.
     */
    fun customizeWithConfig(config: FaceHubConfig, setting: FaceHubSetting) {
        findViewById<LocalVideoView>(R.id.localVideoView).customizeWithConfig(setting)

        this.config = config
        this.setting = setting
        for (rv in allRemoteVideoViews) {
            rv.customizeWithConfig(config, setting)
        }
    }

    constructor(context: Context?) : super(context)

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

    /**
     * Runs on every local InCall status. setOnClickListener replaces listeners rather than adding
     * them, so repeated calls do not stack handlers.
     */
    private fun initAfterInCall() {
        bindButtonsEvent()
    }

    private fun bindButtonsEvent() {
        findViewById<IconButtonView>(R.id.localCamera).setOnClickListener {
            this.service?.let {
                // The icon follows the Boolean returned by the toggle: true shows the enabled
                // icon.
                if (it.toggleEnableVideo()) {
                    findViewById<IconButtonView>(R.id.localCamera).changeIcon(R.string.icon_camera_alt)
                } else {
                    findViewById<IconButtonView>(R.id.localCamera).changeIcon(R.string.icon_camera_d)
                }
            }
        }

        findViewById<IconButtonView>(R.id.localMic).setOnClickListener {
            this.service?.let {
                if (it.toggleEnableAudio()) {
                    findViewById<IconButtonView>(R.id.localMic).changeIcon(R.string.icon_mic_alt)
                } else {
                    findViewById<IconButtonView>(R.id.localMic).changeIcon(R.string.icon_mic_d)
                }
            }
        }

        findViewById<IconButtonView>(R.id.switchCamera).setOnClickListener {
            FaceHubBus.post(SwitchCamera())
        }

        findViewById<IconButtonView>(R.id.toggleLight).setOnClickListener {
            this.service?.toggleLight()
        }

        findViewById<IconButtonView>(R.id.screenShare).setOnClickListener {
            // Requires this view's context to be an Activity, otherwise the cast throws.
            this.service?.switchScreenShare(this.context as Activity)
        }

        findViewById<IconButtonView>(R.id.chat).setOnClickListener {
            FaceHubBus.post(ChangeScreen.Chat)
        }

        findViewById<IconButtonView>(R.id.draw).setOnClickListener {
            FaceHubBus.post(ChangeScreen.WhiteBoard)
        }
    }


    /**
     * Resets the remote views, adds one placeholder remote view and starts the auto-hide
     * countdown. Button handlers rely on the views this sets up.
     */
    fun initUI() {
        Media.setDefaultScalingType(true)

        findViewById<TextView>(R.id.chatNotification).hide()
        findViewById<TextView>(R.id.drawNotification).hide()

        findViewById<IconButtonView>(R.id.termination).setOnClickListener {
            this.service?.terminate()
        }


        setOnClickListener {
            this.toggleButtons()
        }

        findViewById<LocalVideoView>(R.id.localVideoView).setExpanded(true)
        findViewById<LocalVideoView>(R.id.localVideoView).findViewById<IconButtonView>(R.id.localSwitchScreen)
            .setOnClickListener {
                // Tapping enlarges the local view, or leaves big mode if it is already first. At
                // start the local view is first, so the first tap only sets bigVideo to false.
                if (this.allVideoViews[0] == findViewById<LocalVideoView>(R.id.localVideoView)) {
                    bigVideo(null)
                } else {
                    bigVideo(findViewById<LocalVideoView>(R.id.localVideoView))
                }
                relayoutVideos()
            }

        clearRemoteViews()
        newRemoteVideoView()

        scheduleAutoHide()
    }

    /**
     * Removes the view from the displayed lists and the container. It stays in
     * allRemoteVideoViews, so index-based lookups keep their positions.
     */
    private fun removeVideoView(v: RemoteVideoView): RemoteVideoView {
        remoteVideoViews.remove(v)
        allVideoViews.remove(v)
        findViewById<ViewGroup>(R.id.videos).removeView(v)
        return v
    }

    private fun clearRemoteViews() {
        if (connected) {
            return
        }
        Utils.debug("LAYOUT: CLEAR")
        connected = true

        remoteVideoViews.clear()

        for (rv in allRemoteVideoViews) {
            findViewById<ViewGroup>(R.id.videos).removeView(rv)
        }
        allRemoteVideoViews.clear()

        this.allVideoViews.clear()
        // The local view is always the first entry after a reset. The !! throws if the layout has
        // no localVideoView.
        this.allVideoViews.add(findViewById<LocalVideoView>(R.id.localVideoView)!!)
    }

    /**
     * Creates a remote view whose index is the current count of allRemoteVideoViews. For example,
     * with two existing views the new one gets index 2, whether or not earlier ones were removed.
     */
    private fun newRemoteVideoView(): RemoteVideoView {
        val rv = RemoteVideoView(context)
        rv.changeConnectingMessage("")
        rv.enableBlind()
        rv.index = allRemoteVideoViews.size
        rv.findViewById<IconButtonView>(R.id.remoteBlind).setOnClickListener {
            // The cast requires a bound service whose main service is a RoomAgent, otherwise it
            // throws.
            val agent = this.service?.mainService() as RoomAgent
            agent.getParticipant(rv.index)?.let {
                val name = it.name
                // The new state is the inverse of the view's current blind flag. Posting
                // ChangeBlind lets on(ChangeBlind) update the matching view.
                val blind = !rv.blind
                if (blind) {
                    agent.startBlind(name)
                } else {
                    agent.stopBlind(name)
                }
                FaceHubBus.post(ChangeBlind(name, blind))
            }
        }

        rv.setExpanded(true)
        rv.findViewById<IconButtonView>(R.id.remoteSwitchScreen)
            .setOnClickListener {

                if (this.allVideoViews[0] == rv) {
                    bigVideo(null)
                } else {
                    bigVideo(rv)
                }
                relayoutVideos()
            }

        // Customisation applies only once both config and setting have been set by
        // customizeWithConfig.
        config?.let {
            setting?.let {
                rv.customizeWithConfig(config!!, setting!!)
            }
        }

        // The view joins all three lists and the container, so it is indexed, displayed and laid
        // out.
        allRemoteVideoViews.add(rv)
        remoteVideoViews.add(rv)
        allVideoViews.add(rv)
        findViewById<ViewGroup>(R.id.videos).addView(rv)
        return rv
    }

    fun bind(service: VideoService?) {
        this.service = service
    }

    private fun toggleButtons() {
        if (this.hideButtons) {
            this.showButtons()
        } else {
            this.hideButtons()
        }
    }

    /**
     * The timer fires once after 5000 ms on its own thread. The coroutine moves the hideButtons
     * call to the main thread, where views may be touched.
     */
    fun scheduleAutoHide() {
        autoHideTimer.schedule(object : TimerTask() {
            override fun run() {
                GlobalScope.launch(Dispatchers.Main) {
                    this@BaseNVideoView.hideButtons()
                }
            }
        }, 5000)
    }


    /**
     * Disconnects every remote view ever created, including ones removed from display, then the
     * local view.
     */
    fun releaseGLViews() {
        for (rv in allRemoteVideoViews) {
            rv.disconnect()
        }

        findViewById<LocalVideoView>(R.id.localVideoView)?.let {
            it.disconnect()
        }
    }

    /**
     * Call this when the view is torn down.
     */
    fun release() {
        releaseGLViews()
        // Drops a pending auto-hide; a cancelled Timer cannot schedule again, so a fresh one
        // replaces it.
        autoHideTimer.cancel()
        autoHideTimer = Timer()
    }

    /**
     * Finds the remote media whose index marks the local user's own stream, if the service reports
     * one.
     */
    private fun findPlayingMe(): RemoteMedia? {
        return this.service?.currentRemoteMedias()?.find {
            it.index == RoomPlay.PLAYING_ME
        }
    }

    /**
     * If the room plays the local user's own stream back as a remote media with a video track,
     * that media's renderer replaces the event's renderer. The scaling type is kept and the camera
     * is fixed to rear.
     */
    @Subscribe
    open fun on(e: ConnectToLocalVideoTrack) {
        if (isHide) return

        var event = e
        findPlayingMe()?.apply {
            videoTrack?.let {
                event = ConnectToLocalVideoTrack(
                    renderer,
                    e.scalingType,
                    DoneSwitchCamera.rear
                )
            }
        }

        findViewById<LocalVideoView>(R.id.localVideoView)?.on(event)
    }

    @Subscribe
    open fun on(e: ConnectToRemoteVideoTrack) {
        if (isHide) return

        // A remote track marked as the local user's own stream is re-posted as a local track
        // event. Other indexes outside allRemoteVideoViews are dropped.
        if (e.index == RoomPlay.PLAYING_ME) {
            FaceHubBus.post(
                ConnectToLocalVideoTrack(
                    e.renderer,
                    e.scalingType,
                    DoneSwitchCamera.rear
                )
            )
        } else if (allRemoteVideoViews.size > e.index) {
            allRemoteVideoViews[e.index].on(e)
        }
    }

    /**
     * Both handlers do nothing here and are open so subclasses can react.
     */
    @Subscribe
    open fun on(e: Pause) {
    }

    @Subscribe
    open fun on(e: Resume) {

    }

    @Subscribe
    @Throws(JSONException::class)
    open fun on(e: SendMediaStatus) {
        if (isHide) return
        this.service?.on(e)
    }


    @Subscribe
    open fun on(e: UpdateCallStatus) {
        // For local status, StartSignaling triggers a relayout and InCall binds the local control
        // buttons.
        if (e.index == UpdateCallStatus.LOCAL) {
            findViewById<LocalVideoView>(R.id.localVideoView)?.on(e)
            when (e.callStatus) {
                CallStatus.StartSignaling -> {
                    relayoutVideos()
                }
                CallStatus.InCall -> {
                    initAfterInCall()
                }
            }
        } else {
            // For remote status, the first remote event resets the remote lists. A status whose
            // index is not yet in the list creates exactly one new view, indexed at the current
            // list size, and relays out.
            clearRemoteViews()
            if (e.index < allRemoteVideoViews.size) {
                allRemoteVideoViews[e.index].on(e)
            } else {
                newRemoteVideoView().on(e)
                relayoutVideos()
            }
        }
    }

    @Subscribe
    open fun on(e: UpdateLocalMediaStatus) {
        findViewById<LocalVideoView>(R.id.localVideoView)?.on(e)
    }

    @Subscribe
    open fun on(e: UpdateRemoteMediaStatus) {
        // Status for the local user's own stream is redirected to the local view as
        // UpdateLocalMediaStatus.
        if (e.index == RoomPlay.PLAYING_ME) {
            FaceHubBus.post(UpdateLocalMediaStatus(e.videoStatus, e.audioStatus))
        } else if (allRemoteVideoViews.size > e.index) {
            allRemoteVideoViews[e.index].on(e)
        }
    }

    @Subscribe
    open fun on(e: DisconnectRemote) {
        // The view is disconnected and removed from display, and the service is asked to reconnect
        // remote media. When nothing remote is shown, a fresh placeholder is added with the next
        // index, so the list always shows at least one remote tile.
        if (allRemoteVideoViews.size > e.index) {
            allRemoteVideoViews[e.index].disconnect()
            removeVideoView(allRemoteVideoViews[e.index])
            this.service?.reconnectRemoteMedia()
            if (remoteVideoViews.isEmpty()) {
                newRemoteVideoView()
            }

            relayoutVideos()
        }
    }

    @Subscribe
    open fun on(e: ChangeScreen) {
        // Stored before branching, so the notification handlers see the new screen immediately.
        current = e

        when (e) {
            ChangeScreen.Camera -> {
                showButtons()
            }
            ChangeScreen.Chat -> {
                findViewById<TextView>(R.id.chatNotification).hide()
                // Clearing the text restarts the unread count at 1 for the next message.
                findViewById<TextView>(R.id.chatNotification).text = ""
                hideButtons()
            }
            ChangeScreen.WhiteBoard -> {
                findViewById<TextView>(R.id.drawNotification).hide()
                hideButtons()
            }
            else -> {}
        }
    }

    @Subscribe
    open fun on(e: ReceiveMessage) {
        // The unread count is kept in the badge text: "" becomes "1" and "3" becomes "4". Hidden
        // buttons are shown so the badge is visible.
        if (current != ChangeScreen.Chat) {
            findViewById<TextView>(R.id.chatNotification).show()
            val n = findViewById<TextView>(R.id.chatNotification).text.toString()
            val n2 = if (n == "") {
                "1"
            } else {
                (n.toInt() + 1).toString()
            }

            findViewById<TextView>(R.id.chatNotification).text = n2

            if (hideButtons) {
                showButtons()
            }
        }
    }

    @Subscribe
    open fun on(e: ReceiveDrawPath) {
        // Drawing activity shows a fixed "N" badge rather than a count. ReceiveClear and
        // WhiteBoardBackground below do the same.
        if (current != ChangeScreen.WhiteBoard) {
            findViewById<TextView>(R.id.drawNotification).show()
            findViewById<TextView>(R.id.drawNotification).text = "N"
            if (hideButtons) {
                showButtons()
            }
        }
    }

    @Subscribe
    open fun on(e: ReceiveClear) {
        if (current != ChangeScreen.WhiteBoard) {
            findViewById<TextView>(R.id.drawNotification).show()
            findViewById<TextView>(R.id.drawNotification).text = "N"
            if (hideButtons) {
                showButtons()
            }
        }
    }

    @Subscribe
    open fun on(e: WhiteBoardBackground) {
        if (current != ChangeScreen.WhiteBoard) {
            findViewById<TextView>(R.id.drawNotification).show()
            findViewById<TextView>(R.id.drawNotification).text = "N"
            if (hideButtons) {
                showButtons()
            }
        }
    }

    @Subscribe
    open fun on(e: DoneSwitchCamera) {
        // The local preview is mirrored only for the front camera.
        findViewById<LocalVideoView>(R.id.localVideoView).localVideoRenderer?.setMirror(e == DoneSwitchCamera.front)
    }

    @Subscribe
    open fun on(e: ChangeBlind) {
        // Maps the participant name to a remote view index. Unknown names or indexes outside the
        // list are ignored.
        val agent = this.service?.mainService() as RoomAgent
        agent.participantIndex(e.to)?.let {
            if (allRemoteVideoViews.size > it) {
                allRemoteVideoViews[it].on(e)
            }
        }
    }

    @Subscribe
    open fun on(e: ChangeOwner) {
        // Only remote views currently displayed receive owner changes.
        for (rv in remoteVideoViews) {
            rv.on(e)
        }
    }

    /**
     * gone removes the control from layout. Of these toggles, only screen share has a way to show
     * it again.
     */
    public fun disableWhiteBoard() {
        findViewById<FrameLayout>(R.id.drawButtonWrapper).gone()
    }

    public fun disableChat() {
        findViewById<FrameLayout>(R.id.chatButtonWrapper).gone()
    }

    public fun disableSwitchCamera() {
        findViewById<IconButtonView>(R.id.switchCamera).gone()
    }

    public fun disableFlashlight() {
        findViewById<IconButtonView>(R.id.toggleLight).gone()
    }

    public fun disableScreenShare() {
        findViewById<IconButtonView>(R.id.screenShare).gone()
    }

    public fun enableScreenShare() {
        findViewById<IconButtonView>(R.id.screenShare).show()
    }

    public fun disableTermination() {
        findViewById<IconButtonView>(R.id.termination).gone()
    }

    public fun disableVideoToggleButton() {
        findViewById<IconButtonView>(R.id.localCamera).gone()
    }

    public fun disableAudioToggleButton() {
        findViewById<IconButtonView>(R.id.localMic).gone()
    }

    /**
     * Animates bounds changes in the videos container for 500 ms, then lets the subclass position
     * a snapshot of allVideoViews. The big or tile choice follows bigVideo, and the expanded flags
     * are then refreshed to match.
     */
    fun relayoutVideos() {
        val tr = ChangeBounds()
        tr.duration = 500

        TransitionManager.beginDelayedTransition(findViewById<FrameLayout>(R.id.videos), tr)

        var videoViews = this.allVideoViews.map { it }
        Utils.debug("LAYOUT: ${this.allRemoteVideoViews.size} videos")

        if (bigVideo) {
            layoutBig(videoViews)
        } else {
            layoutTile(videoViews)
        }
        refreshSwitchScreenButtons()
    }

    /**
     * Only the enlarged first view stays expanded in big mode. In tile mode no view is expanded.
     */
    private fun refreshSwitchScreenButtons() {
        for (v in allVideoViews) {
            v.setExpanded(false)
        }
        if (bigVideo) {
            allVideoViews[0].setExpanded(true)
        }
    }

    abstract fun layoutBig(views: List<View>)
    abstract fun layoutTile(views: List<View>)

    /**
     * Animates the view into the given cell inset by the margin on every side. For example, with a
     * margin of 8 px, a 400-wide cell at x 0 yields width 384 at x 8.
     */
    fun layout(view: View, x: Int, y: Int, w: Int, h: Int) {
        val effect = Skill.QuadEaseOut

        val set = AnimatorSet()

        val margin = resources.getDimension(R.dimen.nvideo_margin)

        set.playTogether(view.animationY(effect, 400f, view.y, y + margin))
        set.playTogether(view.animationX(effect, 400f, view.x, x + margin))
        set.playTogether(view.animationWidth(effect, 400f, w - 2 * margin))
        set.playTogether(view.animationHeight(effect, 400f, h - 2 * margin))

        set.start()

        Utils.debug("LAYOUT(${x}, ${y}, ${w}, ${h})")
    }

    /**
     * When true, the layout enlarges allVideoViews[0]. bigVideo(view) and bigVideo(null) switch
     * it.
     */
    var bigVideo = false

    /**
     * Lets the user drag a video view inside the container and drop it on another to swap their
     * layout positions. The grab offset keeps the touch point fixed on the view while it moves.
     */
    fun initDraggable() {
        var draggingView: VideoView? = null

        var diffPos = PointF(0f, 0f)

        findViewById<FrameLayout>(R.id.videos).setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    draggingView = videoWithPosition(event.x, event.y)
                    draggingView?.let {
                        diffPos.x = event.x - it.x
                        diffPos.y = event.y - it.y
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    draggingView?.let {
                        it.x = event.x - diffPos.x
                        it.y = event.y - diffPos.y
                    }
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    draggingView?.let {
                        // Dropping over another view swaps them. A drop anywhere else still relays
                        // out, which snaps the dragged view back to its slot.
                        videoWithPosition(event.x, event.y, it)?.let { other ->
                            swapVideo(it, other)
                        }

                        relayoutVideos()
                    }
                    draggingView = null
                }
            }
            // Consumes events only while a view is being dragged. On up or cancel the reference is
            // cleared first, so false is returned.
            draggingView != null
        }
    }

    /**
     * Passing null leaves big mode without reordering. Otherwise v swaps with the current first
     * view so it becomes the enlarged one.
     */
    private fun bigVideo(v: VideoView?) {
        if (v == null) {
            bigVideo = false
            return
        }

        bigVideo = true

        val tmp = allVideoViews[0]
        swapVideo(v, tmp)
    }

    /**
     * Swaps two entries in place. Example: with [A,B,C], swapVideo(A,C) removes both to give [B],
     * inserts C at 0 to give [C,B], then A at 2 to give [C,B,A]. Inserting at the lower index
     * first keeps the higher index valid, and either argument order gives the same result.
     */
    private fun swapVideo(v1: VideoView, v2: VideoView) {
        val ind1 = allVideoViews.indexOf(v1)
        val ind2 = allVideoViews.indexOf(v2)

        allVideoViews.remove(v1)
        allVideoViews.remove(v2)

        if (ind1 < ind2) {
            allVideoViews.add(ind1, v2)
            allVideoViews.add(ind2, v1)
        } else {
            allVideoViews.add(ind2, v1)
            allVideoViews.add(ind1, v2)
        }
    }

    /**
     * Returns the first view in layout order containing the point, skipping ignore. Overlaps
     * resolve toward earlier entries.
     */
    private fun videoWithPosition(x: Float, y: Float, ignore: VideoView? = null): VideoView? {
        return allVideoViews.filter {
            onView(it, x, y) && it != ignore
        }.firstOrNull()
    }

    /**
     * Hit test against the view's current translated position and measured size, with edges
     * inclusive.
     */
    private fun onView(it: View, x: Float, y: Float): Boolean {
        if (it.x > x) {
            return false
        }

        if (it.y > y) {
            return false
        }

        if (it.x + it.measuredWidth < x) {
            return false
        }

        if (it.y + it.measuredHeight < y) {
            return false
        }

        return true
    }

    @Subscribe
    open fun on(e: ChangeScreenCaptureState) {
        // The screen-share icon turns green while capture is starting or active and blue when
        // inactive. Other states leave it unchanged.
        when (e) {
            ChangeScreenCaptureState.INACTIVE -> {
                findViewById<IconButtonView>(R.id.screenShare).setTextColor(ContextCompat.getColor(context, R.color.blue))
            }
            ChangeScreenCaptureState.START, ChangeScreenCaptureState.ACTIVE -> {
                findViewById<IconButtonView>(R.id.screenShare).setTextColor(ContextCompat.getColor(context, R.color.green))
            }
            else -> {
            }
        }
    }
}
