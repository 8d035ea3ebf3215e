/*
 * Lays out and animates the portrait screen of a video call, building on BaseVideoView. Sizing
 * runs first: initSmallVideoPosition fills smallVideoMaxSize, and initCallingLayout places the
 * small local preview over a centred remote video. hideButtons and showButtons slide the call
 * controls in and out as one AnimatorSet, sharing the hideButtons flag and autoHideTimer with the
 * base class. localVideoToBig and remoteVideoToBig swap which video fills the content area,
 * shrinking the other into the smallVideoMaxSize box. The event handlers only forward bus events
 * to the base class.
 */
package com.syrorix.framework.view.component.o2o

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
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
import com.syrorix.framework.ext.hideToTop
import com.syrorix.framework.ext.shown
import com.syrorix.framework.ext.showFromBottom
import com.syrorix.framework.ext.showFromTop
import com.syrorix.framework.util.Utils
import com.syrorix.framework.view.animation.AnimatorAdapter
import com.syrorix.framework.view.component.IconButtonView
import com.syrorix.framework.view.component.LocalVideoView
import com.syrorix.framework.view.component.RemoteVideoView
import com.nineoldandroids.animation.AnimatorSet
import com.squareup.otto.Subscribe

import java.util.Timer

import org.json.JSONException

class PortraitVideoView : BaseVideoView {
    /**
     * Only this constructor inflates the portrait layout and calls initUI; the others delegate to
     * the base class alone. The context must be a FragmentActivity, or the cast throws.
     */
    constructor(context: Context?) : super(context) {
        (context as FragmentActivity).layoutInflater.inflate(R.layout.video_portrait, this)
        initUI()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun initSmallVideoPosition() {
        val screenSize = Utils.screenSize(context)
        // The small-video cap is a square sized from screen width; a 1080 px wide screen gives
        // 1080 / 2.5 = 432, so the cap is 432 x 432.
        smallVideoMaxSize.set((screenSize.x / 2.5).toInt(), (screenSize.x / 2.5).toInt())
    }

    override fun initCallingLayout() {
        val point = Utils.screenSize(context)
        // An UNSPECIFIED measure and layout pass is forced here so the header's measuredHeight is
        // set before it is used as the local preview's top margin.
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        layout(0, 0, measuredWidth, measuredHeight)
        val headerHeight = findViewById<RelativeLayout>(R.id.header).measuredHeight

        // init localVideoView
        val localVideoViewSpec = findViewById<LocalVideoView>(R.id.localVideoView).layoutParams as FrameLayout.LayoutParams
        // The preview is 3:4 portrait: on a 1080 px wide screen the height is 432 and the width is
        // 432 * 0.75 = 324.
        localVideoViewSpec.height = (point.x / 2.5).toInt()
        localVideoViewSpec.width = (localVideoViewSpec.height * 0.75f).toInt()
        localVideoViewSpec.leftMargin = context.resources.getDimension(R.dimen.video_margin).toInt()
        localVideoViewSpec.topMargin = headerHeight
        findViewById<LocalVideoView>(R.id.localVideoView).layoutParams = localVideoViewSpec

        // init remoteVideoView
        var remoteVideoViewSpec: FrameLayout.LayoutParams = findViewById<RemoteVideoView>(R.id.remoteVideoView).layoutParams as FrameLayout.LayoutParams
        remoteVideoViewSpec.width = point.x
        // The remote video spans the full width at a 4:3 landscape ratio and is centred
        // vertically; on 1080 x 1920 the height is 810 and the top margin is 960 - 405 = 555.
        remoteVideoViewSpec.height = (point.x * 0.75f).toInt()
        remoteVideoViewSpec.leftMargin = 0
        remoteVideoViewSpec.topMargin = point.y / 2 - remoteVideoViewSpec.height / 2
        findViewById<RemoteVideoView>(R.id.remoteVideoView).layoutParams = remoteVideoViewSpec
        // The local preview is raised above the remote video so the small window overlaps the
        // large one.
        findViewById<LocalVideoView>(R.id.localVideoView).bringToFront()

        findViewById<LocalVideoView>(R.id.localVideoView).init()
        findViewById<RemoteVideoView>(R.id.remoteVideoView).init()
    }

    override fun hideButtons() {
        // The pending auto-hide is cancelled even when the buttons are already hidden. A
        // java.util.Timer cannot schedule again after cancel, so a fresh one replaces it.
        autoHideTimer.cancel()
        autoHideTimer = Timer()

        // The flag makes repeated calls harmless: the slide-out animation runs only on the change
        // from shown to hidden.
        if (hideButtons) {
            return
        }
        hideButtons = true

        val animator = AnimatorSet()
        findViewById<View>(R.id.switchCamera).hideToTop(animator)
        findViewById<View>(R.id.toggleLight).hideToTop(animator)
        findViewById<View>(R.id.screenShare).hideToBottom(animator)
        findViewById<View>(R.id.rotateLock).hideToTop(animator)
        findViewById<View>(R.id.toggleGrid).hideToTop(animator)
        findViewById<FrameLayout>(R.id.mapButtonWrapper).hideToTop(animator)
        findViewById<IconButtonView>(R.id.termination).hideToTop(animator)
        findViewById<FrameLayout>(R.id.drawButtonWrapper).hideToBottom(animator)
        findViewById<FrameLayout>(R.id.chatButtonWrapper).hideToBottom(animator)
        findViewById<View>(R.id.capture).hideToBottom(animator)
        // The 400 ms duration set on the set applies to every child animator added by the hide
        // helpers above.
        animator.duration = 400
        animator.start()

        findViewById<LocalVideoView>(R.id.localVideoView).hideButtons()
        findViewById<RemoteVideoView>(R.id.remoteVideoView).hideButtons()
    }

    override fun showButtons() {
        if (!hideButtons) {
            return
        }
        // The flag is cleared before the animation runs, so a second call while it is still
        // playing returns early.
        hideButtons = false

        findViewById<LocalVideoView>(R.id.localVideoView).showButtons()
        findViewById<RemoteVideoView>(R.id.remoteVideoView).showButtons()
        // The header is raised now so it sits above both videos while the buttons slide in. It is
        // raised again when the animation ends.
        findViewById<RelativeLayout>(R.id.header).bringToFront()

        val animator = AnimatorSet()
        findViewById<IconButtonView>(R.id.switchCamera).showFromTop(animator)
        findViewById<IconButtonView>(R.id.toggleLight).showFromTop(animator)
        findViewById<IconButtonView>(R.id.screenShare).showFromBottom(animator)
        findViewById<IconButtonView>(R.id.rotateLock).showFromTop(animator)
        findViewById<IconButtonView>(R.id.toggleGrid).showFromTop(animator)
        findViewById<FrameLayout>(R.id.mapButtonWrapper).showFromTop(animator)
        findViewById<IconButtonView>(R.id.termination).showFromTop(animator)
        findViewById<FrameLayout>(R.id.drawButtonWrapper).showFromBottom(animator)
        findViewById<FrameLayout>(R.id.chatButtonWrapper).showFromBottom(animator)
        findViewById<IconButtonView>(R.id.capture).showFromBottom(animator)
        animator.duration = 400
        // The auto-hide countdown starts only when the slide-in animation finishes, so the buttons
        // stay fully visible for the whole timeout.
        animator.addListener(AnimatorAdapter.finish {
            findViewById<RelativeLayout>(R.id.header).bringToFront()
            scheduleAutoHide()
        })
        animator.start()
    }

    override fun localVideoToBig(callback: () -> Unit) {
        // When the view is not shown, the method returns without calling the callback. When
        // animation is disabled, the callback runs at once and no view is moved.
        if(!shown)
            return
        if (disableAnimation) {
            callback()
            return
        }

        // init variables
        val headerHeight = findViewById<RelativeLayout>(R.id.header).measuredHeight.toFloat()
        val footerHeight = findViewById<RelativeLayout>(R.id.footer).measuredHeight.toFloat()
        val easing = Skill.QuadEaseOut
        val duration = 400f

        // get maxSize
        val maxSize = service?.let {
            // The remote video's size for its small window comes from fitting the first remote
            // media's video size into smallVideoMaxSize. Without a service, the plain cap is used.
            fitVideoSize(smallVideoMaxSize, it.currentRemoteMedias()[0].videoSize)
        } ?: smallVideoMaxSize

        // enter fullscreen
        val animatorSet = AnimatorSet()
        // Each playTogether call adds to the same set, so every size and position change below
        // starts at once and shares the 400 ms duration and ease-out curve.
        animatorSet.playTogether(findViewById<LocalVideoView>(R.id.localVideoView).animationTop(easing, duration, 0f))
        animatorSet.playTogether(findViewById<LocalVideoView>(R.id.localVideoView).animationLeft(easing, duration, 0f))
        animatorSet.playTogether(findViewById<LocalVideoView>(R.id.localVideoView).animationWidth(easing, duration, findViewById<FrameLayout>(R.id.content).measuredWidth.toFloat()))
        animatorSet.playTogether(findViewById<LocalVideoView>(R.id.localVideoView).animationHeight(easing, duration, findViewById<FrameLayout>(R.id.content).measuredHeight.toFloat()))
        // The local view's own header is pushed down by the screen header height and its footer up
        // by the screen footer height, moving its controls out from under the overlays.
        animatorSet.playTogether(findViewById<LocalVideoView>(R.id.localVideoView).findViewById<View>(R.id.localHeader).animationTop(easing, duration, headerHeight))
        animatorSet.playTogether(findViewById<LocalVideoView>(R.id.localVideoView).findViewById<View>(R.id.localFooter).animationBottom(easing, duration, footerHeight))

        // out
        animatorSet.playTogether(findViewById<RemoteVideoView>(R.id.remoteVideoView).animationTop(easing, duration, headerHeight))
        animatorSet.playTogether(findViewById<RemoteVideoView>(R.id.remoteVideoView).animationLeft(easing, duration, context.resources.getDimension(R.dimen.video_margin)))
        animatorSet.playTogether(findViewById<RemoteVideoView>(R.id.remoteVideoView).animationWidth(easing, duration, maxSize.x.toFloat()))
        animatorSet.playTogether(findViewById<RemoteVideoView>(R.id.remoteVideoView).animationHeight(easing, duration, maxSize.y.toFloat()))
        animatorSet.playTogether(findViewById<RemoteVideoView>(R.id.remoteVideoView).findViewById<View>(R.id.remoteHeader).animationTop(easing, duration, 0f))

        // done
        animatorSet.duration = duration.toLong()
        // The callback runs first. Then the now-small remote view is raised above the expanded
        // local one, expanded states are swapped, and touch handling is set up again for the new
        // arrangement.
        animatorSet.addListener(AnimatorAdapter.finish {
            callback()

            bringRemoteVideoToFront()

            findViewById<LocalVideoView>(R.id.localVideoView).setExpanded(true)
            findViewById<RemoteVideoView>(R.id.remoteVideoView).setExpanded(false)

            initViewToucher()
        })
        animatorSet.start()
    }

    /**
     * This mirrors localVideoToBig with the roles reversed, and it has the same early returns for
     * a view that is not shown or animation that is disabled.
     */
    override fun remoteVideoToBig(callback: () -> Unit) {
        if(!shown)
            return
        if (disableAnimation) {
            callback()
            return
        }

        // init variables
        val headerHeight = findViewById<RelativeLayout>(R.id.header).measuredHeight.toFloat()
        val footerHeight = findViewById<RelativeLayout>(R.id.footer).measuredHeight.toFloat()
        val easing = Skill.QuadEaseOut
        val duration = 400f

        // get maxSize
        val maxSize = service?.let {
            // The local video's small window is fitted from the service's rotated video size, so
            // the preview keeps its current orientation's aspect inside the cap.
            fitVideoSize(smallVideoMaxSize, it.getRotatedVideoSize())
        } ?: smallVideoMaxSize

        // enter fullscreen
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(findViewById<RemoteVideoView>(R.id.remoteVideoView).animationTop(easing, duration, 0f))
        animatorSet.playTogether(findViewById<RemoteVideoView>(R.id.remoteVideoView).animationLeft(easing, duration, 0f))
        animatorSet.playTogether(findViewById<RemoteVideoView>(R.id.remoteVideoView).animationWidth(easing, duration, findViewById<FrameLayout>(R.id.content).measuredWidth.toFloat()))
        animatorSet.playTogether(findViewById<RemoteVideoView>(R.id.remoteVideoView).animationHeight(easing, duration, findViewById<FrameLayout>(R.id.content).measuredHeight.toFloat()))
        // Only the remote header is offset when the remote video expands; the remote view has no
        // footer animated here.
        animatorSet.playTogether(findViewById<RemoteVideoView>(R.id.remoteVideoView).findViewById<View>(R.id.remoteHeader).animationTop(easing, duration, headerHeight))

        // out
        animatorSet.playTogether(findViewById<LocalVideoView>(R.id.localVideoView).animationTop(easing, duration, headerHeight))
        animatorSet.playTogether(findViewById<LocalVideoView>(R.id.localVideoView).animationLeft(easing, duration, context.resources.getDimension(R.dimen.video_margin)))
        animatorSet.playTogether(findViewById<LocalVideoView>(R.id.localVideoView).animationWidth(easing, duration, maxSize.x.toFloat()))
        animatorSet.playTogether(findViewById<LocalVideoView>(R.id.localVideoView).animationHeight(easing, duration, maxSize.y.toFloat()))
        // The local header and footer are reset to 0, undoing the offsets applied when the local
        // video was expanded.
        animatorSet.playTogether(findViewById<LocalVideoView>(R.id.localVideoView).findViewById<View>(R.id.localHeader).animationTop(easing, duration, 0f))
        animatorSet.playTogether(findViewById<LocalVideoView>(R.id.localVideoView).findViewById<View>(R.id.localFooter).animationBottom(easing, duration, 0f))

        // done
        animatorSet.duration = duration.toLong()
        // After the swap, the small local preview is raised above the remote view, and the
        // expanded flags match the new layout.
        animatorSet.addListener(AnimatorAdapter.finish {
            callback()

            bringLocalVideoToFront()

            findViewById<LocalVideoView>(R.id.localVideoView).setExpanded(false)
            findViewById<RemoteVideoView>(R.id.remoteVideoView).setExpanded(true)

            initViewToucher()
        })
        animatorSet.start()
    }

    /**
     * The grid button's state is always updated, but the grid itself is drawn on or cleared from
     * the local video view only.
     */
    fun changeGrid(state: Boolean, grid: CompanyConfig.GridLine) {
        changeGridButton(state)
        if (state) {
            findViewById<LocalVideoView>(R.id.localVideoView).showGrid(grid)
        } else {
            findViewById<LocalVideoView>(R.id.localVideoView).hideGrid()
        }
    }

    @Subscribe
    override fun on(e: ConnectToLocalVideoTrack) {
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
        super.on(e)
    }
}
