/*
 * Lays out a video call screen in landscape. It animates the call control buttons in and out, and
 * places the local and remote video tiles inside the videos frame. Button state lives in the base
 * class's hideButtons flag and autoHideTimer: showButtons starts an auto-hide once its animation
 * ends, and hideButtons cancels that timer before doing anything else. Each event handler carries
 * @Subscribe and only forwards to the base implementation. layoutTile and layoutBig turn the
 * measured size of the videos frame into rectangles and pass each one to layout.
 */
package com.syrorix.framework.view.component.room

import android.content.Context
import android.graphics.Point
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.daimajia.easing.Skill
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
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.event.UpdateLocalMediaStatus
import com.syrorix.framework.event.UpdateRemoteMediaStatus
import com.syrorix.framework.event.WhiteBoardBackground
import com.syrorix.framework.ext.animationY
import com.syrorix.framework.ext.fadeIn
import com.syrorix.framework.ext.fadeOut
import com.syrorix.framework.ext.isNotGone
import com.syrorix.framework.ext.shown
import com.syrorix.framework.view.animation.AnimatorAdapter
import com.syrorix.framework.view.component.IconButtonView
import com.syrorix.framework.view.component.LocalVideoView
import com.nineoldandroids.animation.AnimatorSet
import com.squareup.otto.Subscribe
import org.json.JSONException
import java.util.Timer

class NLandscapeVideoView : BaseNVideoView {

    /**
     * Only this constructor inflates n_video_landscape and runs initUI. The attribute-based
     * constructors below do neither. The context must be a FragmentActivity; a null or
     * non-activity context makes the cast throw.
     */
    constructor(context: Context?) : super(context) {
        (context as FragmentActivity).layoutInflater.inflate(R.layout.n_video_landscape, this)
        initUI()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun showButtons() {
        // Returns early when the buttons are already visible, so repeated calls neither restart
        // the animation nor schedule an extra auto-hide.
        if (!hideButtons) return
        hideButtons = false

        // move is how far the buttons travel vertically. Showing runs them from move back to 0,
        // and hiding runs them from 0 out to move.
        val move = context.resources.getDimension(R.dimen.button_animation_move_y)
        val out = Skill.QuadEaseOut
        val `in` = Skill.QuadEaseIn

        // The local and remote video views show their own buttons straight away, without waiting
        // for this animation.
        findViewById<LocalVideoView>(R.id.localVideoView).showButtons()
        remoteVideoViews.forEach { it.showButtons() }

        AnimatorSet().apply {
            val switchCamera = findViewById<IconButtonView>(R.id.switchCamera)
            val toggleLight = findViewById<IconButtonView>(R.id.toggleLight)
            val screenShare = findViewById<IconButtonView>(R.id.screenShare)
            val termination = findViewById<IconButtonView>(R.id.termination)
            val draw = findViewById<FrameLayout>(R.id.drawButtonWrapper)
            val chat = findViewById<FrameLayout>(R.id.chatButtonWrapper)

            // The four fixed buttons are always animated. The draw and chat wrappers are animated
            // only when they are not gone, so a gone wrapper is left out of the set.
            playTogether(switchCamera.animationY(out, 400f, move, 0f))
            playTogether(toggleLight.animationY(out, 400f, move, 0f))
            playTogether(screenShare.animationY(out, 400f, move, 0f))
            playTogether(termination.animationY(out, 400f, move, 0f))
            if (draw.isNotGone()) playTogether(draw.animationY(out, 400f, move, 0f))
            if (chat.isNotGone()) playTogether(chat.animationY(out, 400f, move, 0f))

            playTogether(switchCamera.fadeIn(`in`, 400f))
            playTogether(toggleLight.fadeIn(`in`, 400f))
            playTogether(screenShare.fadeIn(`in`, 400f))
            playTogether(termination.fadeIn(`in`, 400f))
            if (draw.isNotGone()) playTogether(draw.fadeIn(`in`, 400f))
            if (chat.isNotGone()) playTogether(chat.fadeIn(`in`, 400f))

            // setDuration on an AnimatorSet is applied to every child animator, so all slides and
            // fades run for the same 400 ms.
            setDuration(400L)
            // The auto-hide countdown starts only after the show animation has finished, not when
            // it begins.
            addListener(AnimatorAdapter.finish { scheduleAutoHide() })
            start()
        }
    }

    override fun hideButtons() {
        // Cancelling and replacing the timer happens before the flag check, so any pending
        // auto-hide is dropped even when the buttons are already hidden. A cancelled
        // java.util.Timer cannot schedule again, which is why a fresh one is created.
        autoHideTimer.cancel()
        autoHideTimer = Timer()

        // Returns early when the buttons are already hidden, so the slide-out animation never
        // plays twice.
        if (hideButtons) return
        hideButtons = true

        val move = context.resources.getDimension(R.dimen.button_animation_move_y)
        val `in` = Skill.QuadEaseIn
        val out = Skill.QuadEaseOut

        AnimatorSet().apply {
            val switchCamera = findViewById<IconButtonView>(R.id.switchCamera)
            val toggleLight = findViewById<IconButtonView>(R.id.toggleLight)
            val screenShare = findViewById<IconButtonView>(R.id.screenShare)
            val termination = findViewById<IconButtonView>(R.id.termination)
            val draw = findViewById<FrameLayout>(R.id.drawButtonWrapper)
            val chat = findViewById<FrameLayout>(R.id.chatButtonWrapper)

            playTogether(switchCamera.animationY(`in`, 400f, 0f, move))
            playTogether(toggleLight.animationY(`in`, 400f, 0f, move))
            playTogether(screenShare.animationY(`in`, 400f, 0f, move))
            playTogether(termination.animationY(`in`, 400f, 0f, move))
            if (draw.isNotGone()) playTogether(draw.animationY(`in`, 400f, 0f, move))
            if (chat.isNotGone()) playTogether(chat.animationY(`in`, 400f, 0f, move))

            playTogether(switchCamera.fadeOut(out, 400f))
            playTogether(toggleLight.fadeOut(out, 400f))
            playTogether(screenShare.fadeOut(out, 400f))
            playTogether(termination.fadeOut(out, 400f))
            if (draw.isNotGone()) playTogether(draw.fadeOut(out, 400f))
            if (chat.isNotGone()) playTogether(chat.fadeOut(out, 400f))

            setDuration(400L)
            start()
        }

        // The child views hide their buttons only after the set has been started, which is the
        // reverse of the order used in showButtons.
        findViewById<LocalVideoView>(R.id.localVideoView).hideButtons()
        remoteVideoViews.forEach { it.hideButtons() }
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
    override fun on(e: DisconnectRemote) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: ChangeBlind) {
        super.on(e)
    }

    @Subscribe
    override fun on(e: ChangeOwner) {
        super.on(e)
    }

    override fun layoutTile(views: List<View>) {
        // The tile count is the shown remote views plus one for the local view. This count alone
        // sets the grid, whatever the size of views.
        val remote = remoteVideoViews.filter { it.shown }
        val rows = remote.size + 1
        // Two tiles or fewer sit in one row of two columns. More tiles use two rows with
        // ceil(count / 2) columns: for example, 5 tiles give 3 columns and 6 tiles also give 3.
        val col = if (rows <= 2) 2 else Math.ceil(rows / 2.0).toInt()
        val row = if (rows <= 2) 1 else 2
        val width = findViewById<FrameLayout>(R.id.videos).measuredWidth / col
        val height = findViewById<FrameLayout>(R.id.videos).measuredHeight / row
        // Tiles fill the grid row by row. With a 1200-wide frame and 3 columns each cell is 400
        // wide, so index 4 lands at x = 1 * 400 = 400 on the second row, at y = height.
        views.forEachIndexed { index, view ->
            val x = index.rem(col) * width
            val y = index / col * height
            layout(view, x, y, width, height)
        }
    }

    override fun layoutBig(views: List<View>) {
        val width = findViewById<FrameLayout>(R.id.videos).measuredWidth
        val height = findViewById<FrameLayout>(R.id.videos).measuredHeight
        // The first view is the large one and fills the left half at full height. The thumbnails
        // share the right half.
        layout(views[0], 0, 0, width / 2, height)
        // Thumbnails are a sixth of the width and a third of the height, three per row, centred by
        // their column count. For example, width 1200 with 3 views gives 200-wide cells and
        // offsetX = 600 + (600 - 2 * 200) / 2 = 700.
        val size = Point(width / 2 / 3, height / 3)
        // Capping the count at 3 means that with more than three thumbnails the block is a full
        // row wide. For example, width 1200 with 5 views gives min(4, 3) = 3 and offsetX = 600 + 0
        // = 600.
        val offsetX = width / 2 + (width / 2 - Math.min(views.size - 1, 3) * size.x) / 2
        for (index in 0 until views.size - 1) {
            val x = index.rem(3) * size.x + offsetX
            // Thumbnails wrap after every third one, so index 3 starts a second row at x = offsetX
            // and y = height / 3.
            val y = index / 3 * size.y
            layout(views[index + 1], x, y, size.x, size.y)
        }
    }

    @Subscribe
    override fun on(e: ChangeScreenCaptureState) {
        super.on(e)
    }
}
