/*
 * Landscape screen for a two-party video call. It inflates its own layout, sizes the local and
 * remote video panes, slides a row of call controls in and out, and animates a swap of which video
 * fills the content area. It builds on BaseVideoView and uses its state: hideButtons,
 * autoHideTimer, smallVideoMaxSize, service and disableAnimation. initCallingLayout measures the
 * view itself, so the header and footer heights it reads are already set. The two swap methods run
 * one 400 ms AnimatorSet each. When it finishes, each calls the caller's callback, fixes z-order
 * and expanded flags, and re-runs initViewToucher. The Otto @Subscribe handlers at the end only
 * forward to the base class.
 */
package com.syrorix.framework.view.component.o2o

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.daimajia.easing.Skill
import com.syrorix.framework.R
import com.syrorix.framework.config.CompanyConfig
import com.syrorix.framework.event.ChangeRotateLock
import com.syrorix.framework.event.ChangeScreen
import com.syrorix.framework.event.ChangeScreenCaptureState
import com.syrorix.framework.event.ChangeSessionStatus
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
import com.syrorix.framework.event.SwitchLayout
import com.syrorix.framework.event.ToggleGrid
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.event.UpdateLocalMediaStatus
import com.syrorix.framework.event.UpdateRemoteMediaStatus
import com.syrorix.framework.event.WhiteBoardBackground
import com.syrorix.framework.ext.animationBottom
import com.syrorix.framework.ext.animationHeight
import com.syrorix.framework.ext.animationLeft
import com.syrorix.framework.ext.animationTop
import com.syrorix.framework.ext.animationWidth
import com.syrorix.framework.ext.hideToBottom
import com.syrorix.framework.ext.shown
import com.syrorix.framework.ext.showFromBottom
import com.syrorix.framework.util.Utils
import com.syrorix.framework.view.animation.AnimatorAdapter
import com.syrorix.framework.view.component.IconButtonView
import com.syrorix.framework.view.component.LocalVideoView
import com.syrorix.framework.view.component.RemoteVideoView
import com.nineoldandroids.animation.AnimatorSet
import com.squareup.otto.Subscribe

import java.util.Timer

import org.json.JSONException

class LandscapeVideoView : BaseVideoView {
    /**
     * Only this constructor inflates video_landscape and calls initUI. The context must be a
     * FragmentActivity, or the cast throws ClassCastException.
     */
    constructor(context: Context?) : super(context) {
        (context as FragmentActivity).layoutInflater.inflate(R.layout.video_landscape, this)
        initUI()
    }

    /**
     * The XML-style constructors pass straight to the base class and neither inflate the layout
     * nor call initUI.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun initSmallVideoPosition() {
        // The small-video bound is a square whose side is the y of Utils.screenSize divided by
        // 2.5. For example, y = 1080 gives 432 x 432, and the swap methods fit the shrunk pane
        // into it.
        val point = Utils.screenSize(context)
        smallVideoMaxSize.x = (point.y / 2.5).toInt()
        smallVideoMaxSize.y = (point.y / 2.5).toInt()
    }

    override fun initCallingLayout() {
        val point = Utils.screenSize(context)
        // Measuring with UNSPECIFIED specs and laying out at the origin gives the footer a real
        // measuredHeight before the first normal layout pass. Without it, footerHeight below would
        // be 0.
        measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        layout(0, 0, measuredWidth, measuredHeight)

        val footer = findViewById<RelativeLayout>(R.id.footer)
        val footerHeight = footer.measuredHeight

        val localParams = (findViewById<LocalVideoView>(R.id.localVideoView).layoutParams) as FrameLayout.LayoutParams
        // width * 3 / 4 = height
        localParams.width = point.x / 4
        // The width is divided by 4 before multiplying by 3, so integer division rounds down
        // first. x = 1920 gives 480 x 360, while x = 1000 gives width 250 and height 62 * 3 = 186
        // rather than 187.5.
        localParams.height = (localParams.width / 4) * 3
        localParams.leftMargin = context.resources.getDimension(R.dimen.video_margin).toInt()
        localParams.topMargin = context.resources.getDimension(R.dimen.video_margin).toInt()
        findViewById<LocalVideoView>(R.id.localVideoView).layoutParams = localParams

        val remoteParams = (findViewById<RemoteVideoView>(R.id.remoteVideoView).layoutParams) as FrameLayout.LayoutParams
        // height * 4 / 3 = width
        remoteParams.height = point.y - footerHeight
        remoteParams.width = (remoteParams.height / 3) * 4
        remoteParams.leftMargin = point.x / 2 - remoteParams.width / 2
        remoteParams.topMargin = 0
        findViewById<RemoteVideoView>(R.id.remoteVideoView).layoutParams = remoteParams

        // The local pane sits in the top-left corner over the remote pane, so it must be drawn
        // last to stay visible.
        findViewById<LocalVideoView>(R.id.localVideoView).bringToFront()
    }

    /**
     * The guard makes repeated calls harmless while the controls are already visible. All controls
     * join one AnimatorSet so they rise together over 400 ms.
     */
    override fun showButtons() {
        if (!hideButtons) return
        hideButtons = false

        findViewById<LocalVideoView>(R.id.localVideoView).showButtons()
        findViewById<RemoteVideoView>(R.id.remoteVideoView).showButtons()

        val animation = AnimatorSet()

        findViewById<IconButtonView>(R.id.switchCamera).showFromBottom(animation)
        findViewById<IconButtonView>(R.id.toggleLight).showFromBottom(animation)
        findViewById<IconButtonView>(R.id.screenShare).showFromBottom(animation)
        findViewById<IconButtonView>(R.id.rotateLock).showFromBottom(animation)
        findViewById<IconButtonView>(R.id.toggleGrid).showFromBottom(animation)
        findViewById<IconButtonView>(R.id.termination).showFromBottom(animation)
        findViewById<FrameLayout>(R.id.drawButtonWrapper).showFromBottom(animation)
        findViewById<FrameLayout>(R.id.chatButtonWrapper).showFromBottom(animation)
        findViewById<IconButtonView>(R.id.capture).showFromBottom(animation)
        findViewById<FrameLayout>(R.id.mapButtonWrapper).showFromBottom(animation)

        animation.duration = 400
        // The auto-hide countdown starts only once the show animation has finished, so the
        // controls stay visible for the full timeout.
        animation.addListener(AnimatorAdapter.finish {
            scheduleAutoHide()
        })
        animation.start()
    }

    override fun hideButtons() {
        // The timer is cancelled and replaced before the guard. Any pending auto-hide is therefore
        // dropped even when the controls are already hidden. A cancelled java.util.Timer cannot
        // take new tasks, so scheduleAutoHide needs the fresh instance.
        autoHideTimer.cancel()
        autoHideTimer = Timer()

        if (hideButtons) return
        hideButtons = true

        val animation = AnimatorSet()
        findViewById<IconButtonView>(R.id.switchCamera).hideToBottom(animation)
        findViewById<IconButtonView>(R.id.toggleLight).hideToBottom(animation)
        findViewById<IconButtonView>(R.id.screenShare).hideToBottom(animation)
        findViewById<IconButtonView>(R.id.rotateLock).hideToBottom(animation)
        findViewById<IconButtonView>(R.id.toggleGrid).hideToBottom(animation)
        findViewById<IconButtonView>(R.id.termination).hideToBottom(animation)
        findViewById<FrameLayout>(R.id.drawButtonWrapper).hideToBottom(animation)
        findViewById<FrameLayout>(R.id.chatButtonWrapper).hideToBottom(animation)
        findViewById<IconButtonView>(R.id.capture).hideToBottom(animation)
        findViewById<FrameLayout>(R.id.mapButtonWrapper).hideToBottom(animation)

        animation.duration = 400
        animation.start()

        // The buttons inside each video pane are hidden at once, not as part of the 400 ms slide.
        findViewById<LocalVideoView>(R.id.localVideoView).hideButtons()
        findViewById<RemoteVideoView>(R.id.remoteVideoView).hideButtons()
    }

    /**
     * Nothing happens, and the callback is not run, while the view is not shown. With
     * disableAnimation set, the callback runs at once and no pane is moved or resized.
     */
    override fun localVideoToBig(callback: () -> Unit) {
        if (!shown) return
        if (disableAnimation) {
            callback()
            return
        }

        val headerHeight = findViewById<RelativeLayout>(R.id.header).measuredHeight.toFloat()
        val footerHeight = findViewById<RelativeLayout>(R.id.footer).measuredHeight.toFloat()

        val easing = Skill.QuadEaseOut
        val duration = 400f
        // The shrunk remote pane is sized with fitVideoSize from the first remote media's video
        // size and smallVideoMaxSize. Without a service, it falls back to the square bound itself.
        val remoteTarget = service?.let {
            fitVideoSize(smallVideoMaxSize, it.currentRemoteMedias()[0].videoSize)
        } ?: smallVideoMaxSize

        // The local pane grows to fill the content frame from (0, 0). Its inner header and footer
        // are pushed in by the header and footer heights so they sit clear of the screen's own
        // bars. The remote pane shrinks to the top-left corner below the header, inset by
        // video_margin.
        AnimatorSet().apply {
            playTogether(
                    findViewById<LocalVideoView>(R.id.localVideoView).animationTop(easing, duration, 0f),
                    findViewById<LocalVideoView>(R.id.localVideoView).animationLeft(easing, duration, 0f),
                    findViewById<LocalVideoView>(R.id.localVideoView).animationWidth(easing, duration, findViewById<FrameLayout>(R.id.content).measuredWidth.toFloat()),
                    findViewById<LocalVideoView>(R.id.localVideoView).animationHeight(easing, duration, findViewById<FrameLayout>(R.id.content).measuredHeight.toFloat()),
                    findViewById<LocalVideoView>(R.id.localVideoView).findViewById<LinearLayout>(R.id.localHeader).animationTop(easing, duration, headerHeight),
                    findViewById<LocalVideoView>(R.id.localVideoView).findViewById<LinearLayout>(R.id.localFooter).animationBottom(easing, duration, footerHeight),

                    findViewById<RemoteVideoView>(R.id.remoteVideoView).animationTop(easing, duration, headerHeight),
                    findViewById<RemoteVideoView>(R.id.remoteVideoView).animationLeft(easing, duration, context.resources.getDimension(R.dimen.video_margin)),
                    findViewById<RemoteVideoView>(R.id.remoteVideoView).animationWidth(easing, duration, remoteTarget.x.toFloat()),
                    findViewById<RemoteVideoView>(R.id.remoteVideoView).animationHeight(easing, duration, remoteTarget.y.toFloat()),
                    findViewById<RemoteVideoView>(R.id.remoteVideoView).findViewById<LinearLayout>(R.id.remoteHeader).animationTop(easing, duration, 0f)
            )
            // AnimatorSet.setDuration applies to every child animator, so 400 ms here overrides
            // the float duration passed to each helper.
            this.duration = 400
            // The callback runs first. The now-small remote pane is then raised above the
            // full-size local pane, the expanded flags are swapped, and initViewToucher is re-run
            // for the new geometry.
            addListener(AnimatorAdapter.finish {
                callback()
                bringRemoteVideoToFront()
                findViewById<LocalVideoView>(R.id.localVideoView).setExpanded(true)
                findViewById<RemoteVideoView>(R.id.remoteVideoView).setExpanded(false)
                initViewToucher()
            })
        }.start()
    }

    /**
     * Mirror of localVideoToBig with the roles reversed. It has the same early returns for a
     * hidden view and disableAnimation.
     */
    override fun remoteVideoToBig(callback: () -> Unit) {
        if (!shown) return
        if (disableAnimation) {
            callback()
            return
        }

        val headerHeight = findViewById<RelativeLayout>(R.id.header).measuredHeight.toFloat()
        val footerHeight = findViewById<RelativeLayout>(R.id.footer).measuredHeight
        val easing = Skill.QuadEaseOut
        val duration = 400f

        // The shrunk local pane is fitted from the service's rotated local video size. With no
        // service, it falls back to the square bound.
        val localTarget = service?.let {
            fitVideoSize(smallVideoMaxSize, it.getRotatedVideoSize())
        } ?: smallVideoMaxSize

        AnimatorSet().apply {
            playTogether(
                    findViewById<RemoteVideoView>(R.id.remoteVideoView).animationTop(easing, duration, 0f),
                    findViewById<RemoteVideoView>(R.id.remoteVideoView).animationLeft(easing, duration, 0f),
                    findViewById<RemoteVideoView>(R.id.remoteVideoView).animationWidth(easing, duration, findViewById<FrameLayout>(R.id.content).measuredWidth.toFloat()),
                    findViewById<RemoteVideoView>(R.id.remoteVideoView).animationHeight(easing, duration, findViewById<FrameLayout>(R.id.content).measuredHeight.toFloat()),
                    findViewById<RemoteVideoView>(R.id.remoteVideoView).findViewById<LinearLayout>(R.id.remoteHeader).animationTop(easing, duration, headerHeight),

                    findViewById<LocalVideoView>(R.id.localVideoView).animationTop(easing, duration, headerHeight),
                    findViewById<LocalVideoView>(R.id.localVideoView).animationLeft(easing, duration, context.resources.getDimension(R.dimen.video_margin)),
                    findViewById<LocalVideoView>(R.id.localVideoView).animationWidth(easing, duration, localTarget.x.toFloat()),
                    findViewById<LocalVideoView>(R.id.localVideoView).animationHeight(easing, duration, localTarget.y.toFloat()),
                    findViewById<LocalVideoView>(R.id.localVideoView).findViewById<LinearLayout>(R.id.localHeader).animationTop(easing, duration, 0f),
                    findViewById<LocalVideoView>(R.id.localVideoView).findViewById<LinearLayout>(R.id.localFooter).animationBottom(easing, duration, 0f)
            )
            // duration is the same 400f used by each child, converted to milliseconds as a Long.
            this.duration = duration.toLong()
            addListener(AnimatorAdapter.finish {
                callback()
                // The shrunk local pane is raised above the full-size remote pane so it is not
                // covered once the swap ends.
                bringLocalVideoToFront()
                findViewById<LocalVideoView>(R.id.localVideoView).setExpanded(false)
                findViewById<RemoteVideoView>(R.id.remoteVideoView).setExpanded(true)
                initViewToucher()
            })
        }.start()
    }

    fun changeGrid(state: Boolean, grid: CompanyConfig.GridLine) {
        // The button state is updated for both on and off. The grid lines are drawn or cleared
        // only on the local video pane, using the given GridLine setting.
        changeGridButton(state)
        if (state) findViewById<LocalVideoView>(R.id.localVideoView).showGrid(grid)
        else findViewById<LocalVideoView>(R.id.localVideoView).hideGrid()
    }

    // listeners
    @Subscribe
    override fun on(e: ConnectToLocalVideoTrack) {
        // Otto finds @Subscribe methods by scanning the methods declared on the registered
        // object's class, not its superclasses. Each handler is therefore redeclared here with the
        // annotation and only delegates to BaseVideoView.
        super.on(e)
    }

    @Subscribe
    override fun on(e: ConnectToRemoteVideoTrack) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: DisconnectRemote) {
        super.on(e)
    }

    @Subscribe
    @Throws(JSONException::class)
    override fun on(e: SendMediaStatus) {
        // @Throws declares JSONException for Java callers. Any such error from the base handler is
        // not caught here and goes back to the bus.
        super.on(e)
    }

    @Subscribe
    override fun on(e: UpdateCallStatus) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: Resume) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: Pause) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: UpdateLocalMediaStatus) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: UpdateRemoteMediaStatus) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: ChangeScreen) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: ReceiveMessage) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: ReceiveDrawPath) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: ReceiveClear) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: WhiteBoardBackground) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: DoneSwitchCamera) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: GoogleMapEvent.Map.Load) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: ChangeSessionStatus) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: PointVideo) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: SwitchLayout) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: ChangeScreenCaptureState) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: ChangeRotateLock) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: ToggleGrid) {
        // Forwards the grid toggle event to the base class. changeGrid above is the separate
        // public entry that shows or hides the grid on the local pane.
        super.on(e)
    }
}
