/*
 * Portrait layout of a call room: it inflates the portrait layout, slides and fades the call
 * control buttons out of view or back in, and places the video views in the videos frame.
 * hideButtons and showButtons share the hideButtons flag, so a repeated call in the same state
 * does nothing. Both also pass the change on to the local and remote video views. showButtons
 * brings the header to the front and schedules the auto-hide once its animation ends. Each
 * @Subscribe handler only delegates to the base class, so every subscribing method is declared on
 * this class itself.
 */
package com.syrorix.framework.view.component.room

import android.content.Context
import android.graphics.Point
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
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
import com.syrorix.framework.view.animation.AnimatorAdapter
import com.syrorix.framework.view.component.LocalVideoView
import com.nineoldandroids.animation.AnimatorSet
import com.squareup.otto.Subscribe
import java.util.Timer
import org.json.JSONException

class NPortraitVideoView : BaseNVideoView {
	/**
	 * Only this constructor inflates the portrait layout and calls initUI, so the other
	 * constructors rely on the base class alone.
	 */
	constructor(context: Context?) : super(context) {
		(context as FragmentActivity).layoutInflater.inflate(R.layout.n_video_portrait, this)
		initUI()
	}
	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

	fun initLayout() {}
	override fun hideButtons() {
		// Runs even when the buttons are already hidden. A cancelled Timer cannot schedule again,
		// so a fresh one replaces it.
		autoHideTimer.cancel()
		autoHideTimer = Timer()

		// After the timer reset, a second hide while hidden returns here with no animation.
		if (hideButtons) {
			return
		}

		hideButtons = true

		val buttonBottomPadding = context.resources.getDimension(R.dimen.button_animation_move_y)
		val easeTradeIn = Skill.QuadEaseIn
		val easeTradeOut = Skill.QuadEaseOut

		val animatorChain = AnimatorSet()

		// The four top buttons move up by the padding (0 to -padding). The draw and chat wrappers
		// move down by the same amount (0 to +padding), so each group leaves toward its own edge.
		animatorChain.playTogether(findViewById<View>(R.id.switchCamera).animationY(easeTradeIn, 400f, 0f, -buttonBottomPadding))
		animatorChain.playTogether(findViewById<View>(R.id.toggleLight).animationY(easeTradeIn, 400f, 0f, -buttonBottomPadding))
		animatorChain.playTogether(findViewById<View>(R.id.screenShare).animationY(easeTradeIn, 400f, 0f, -buttonBottomPadding))
		animatorChain.playTogether(findViewById<View>(R.id.termination).animationY(easeTradeIn, 400f, 0f, -buttonBottomPadding))
		// The draw and chat wrappers are animated only when their visibility is not GONE.
		if (findViewById<FrameLayout>(R.id.drawButtonWrapper).isNotGone()) {
			animatorChain.playTogether(findViewById<View>(R.id.drawButtonWrapper).animationY(easeTradeIn, 400f, 0f, buttonBottomPadding))
		}
		if (findViewById<FrameLayout>(R.id.chatButtonWrapper).isNotGone()) {
			animatorChain.playTogether(findViewById<View>(R.id.chatButtonWrapper).animationY(easeTradeIn, 400f, 0f, buttonBottomPadding))
		}

		// The fades are added to the same set as the moves, so each button fades while it moves.
		animatorChain.playTogether(findViewById<View>(R.id.switchCamera).fadeOut(easeTradeOut, 400f))
		animatorChain.playTogether(findViewById<View>(R.id.toggleLight).fadeOut(easeTradeOut, 400f))
		animatorChain.playTogether(findViewById<View>(R.id.screenShare).fadeOut(easeTradeOut, 400f))
		animatorChain.playTogether(findViewById<View>(R.id.termination).fadeOut(easeTradeOut, 400f))
		if (findViewById<FrameLayout>(R.id.drawButtonWrapper).isNotGone()) {
			animatorChain.playTogether(findViewById<View>(R.id.drawButtonWrapper).fadeOut(easeTradeOut, 400f))
		}
		if (findViewById<FrameLayout>(R.id.chatButtonWrapper).isNotGone()) {
			animatorChain.playTogether(findViewById<View>(R.id.chatButtonWrapper).fadeOut(easeTradeOut, 400f))
		}

		// Setting 400 ms on the set applies that duration to every child animation, overriding
		// each child's own value.
		animatorChain.setDuration(400).start()

		// The child views hide their buttons at once, without waiting for this animation.
		findViewById<LocalVideoView>(R.id.localVideoView).hideButtons()
		for (remoteVideoView in remoteVideoViews) {
			remoteVideoView.hideButtons()
		}
	}

	override fun showButtons() {
		if (!hideButtons) {
			return
		}

		hideButtons = false

		val buttonTopPadding = context.resources.getDimension(R.dimen.button_animation_move_y)
		// The easings are swapped compared with hideButtons, so movement now uses ease-out and the
		// fades use ease-in.
		val easeTradeIn = Skill.QuadEaseOut
		val easeTradeOut = Skill.QuadEaseIn

		// The child views show their buttons before the animation starts.
		findViewById<LocalVideoView>(R.id.localVideoView).showButtons()
		for (remoteVideoView in remoteVideoViews) {
			remoteVideoView.showButtons()
		}

		// The header is raised now and again when the animation ends, so it stays above the video
		// views while they are re-laid out or animated.
		findViewById<RelativeLayout>(R.id.header).bringToFront()

		val animatorChain = AnimatorSet()

		// This reverses hideButtons: the top buttons return from -padding to 0, and the wrappers
		// return from +padding to 0.
		animatorChain.playTogether(findViewById<View>(R.id.switchCamera).animationY(easeTradeIn, 400f, -buttonTopPadding, 0f))
		animatorChain.playTogether(findViewById<View>(R.id.toggleLight).animationY(easeTradeIn, 400f, -buttonTopPadding, 0f))
		animatorChain.playTogether(findViewById<View>(R.id.screenShare).animationY(easeTradeIn, 400f, -buttonTopPadding, 0f))
		animatorChain.playTogether(findViewById<View>(R.id.termination).animationY(easeTradeIn, 400f, -buttonTopPadding, 0f))

		if (findViewById<FrameLayout>(R.id.drawButtonWrapper).isNotGone()) {
			animatorChain.playTogether(findViewById<View>(R.id.drawButtonWrapper).animationY(easeTradeIn, 400f, buttonTopPadding, 0f))
		}
		if (findViewById<FrameLayout>(R.id.chatButtonWrapper).isNotGone()) {
			animatorChain.playTogether(findViewById<View>(R.id.chatButtonWrapper).animationY(easeTradeIn, 400f, buttonTopPadding, 0f))
		}

		animatorChain.playTogether(findViewById<View>(R.id.switchCamera).fadeIn(easeTradeOut, 400f))
		animatorChain.playTogether(findViewById<View>(R.id.toggleLight).fadeIn(easeTradeOut, 400f))
		animatorChain.playTogether(findViewById<View>(R.id.screenShare).fadeIn(easeTradeOut, 400f))
		animatorChain.playTogether(findViewById<View>(R.id.termination).fadeIn(easeTradeOut, 400f))

		if (findViewById<FrameLayout>(R.id.drawButtonWrapper).isNotGone()) {
			animatorChain.playTogether(findViewById<View>(R.id.drawButtonWrapper).fadeIn(easeTradeOut, 400f))
		}

		if (findViewById<FrameLayout>(R.id.chatButtonWrapper).isNotGone()) {
			animatorChain.playTogether(findViewById<View>(R.id.chatButtonWrapper).fadeIn(easeTradeOut, 400f))
		}

		animatorChain.setDuration(400)
		// Auto-hide is scheduled only after the show animation has finished.
		animatorChain.addListener(AnimatorAdapter.finish {
			findViewById<RelativeLayout>(R.id.header).bringToFront()
			scheduleAutoHide()
		})
		animatorChain.start()
	}

	@Subscribe override fun on(e: ConnectToLocalVideoTrack) {
		super.on(e)
	}

	@Subscribe override fun on(e: ConnectToRemoteVideoTrack) {
		super.on(e)
	}

	@Subscribe @Throws(JSONException::class) override fun on(e: SendMediaStatus) {
		super.on(e)
	}

	@Subscribe override fun on(e: UpdateCallStatus) {
		super.on(e)
	}

	@Subscribe override fun on(e: Resume) {
		super.on(e)
	}

	@Subscribe override fun on(e: Pause) {
		super.on(e)
	}

	@Subscribe override fun on(e: UpdateLocalMediaStatus) {
		super.on(e)
	}

	@Subscribe override fun on(e: UpdateRemoteMediaStatus) {
		super.on(e)
	}

	@Subscribe override fun on(e: ChangeScreen) {
		super.on(e)
	}

	@Subscribe override fun on(e: ReceiveMessage) {
		super.on(e)
	}

	@Subscribe override fun on(e: ReceiveDrawPath) {
		super.on(e)
	}

	@Subscribe override fun on(e: ReceiveClear) {
		super.on(e)
	}

	@Subscribe override fun on(e: WhiteBoardBackground) {
		super.on(e)
	}

	@Subscribe override fun on(e: DoneSwitchCamera) {
		super.on(e)
	}

	@Subscribe override fun on(e: DisconnectRemote) {
		super.on(e)
	}

	@Subscribe override fun on(e: ChangeBlind) {
		super.on(e)
	}

	@Subscribe override fun on(e: ChangeOwner) {
		super.on(e)
	}

	/**
	 * One or two views stack in a single column of two rows, so a single view fills only the top
	 * half. With three or more views there are two columns and ceil(n/2) rows. For example, with 5
	 * views there are 3 rows, and view 4 sits at column 0, row 2.
	 */
	override fun layoutTile(views: List<View>) {
		var columns = if (views.size > 2) 2 else 1
		var rows = if (views.size > 2) Math.ceil(views.size / 2.toDouble()).toInt() else 2

		// Uses the measured size, so the videos frame must have been measured first. Integer
		// division may leave a few spare pixels at the right and bottom edges.
		val cellWidth = findViewById<FrameLayout>(R.id.videos).measuredWidth / columns
		val cellHeight = findViewById<FrameLayout>(R.id.videos).measuredHeight / rows

		// Views are placed row by row, left to right, from index i: the column is i % columns and
		// the row is i / columns.
		views.forEachIndexed { i, view ->
			layout(view, i % columns * cellWidth, i/columns * cellHeight, cellWidth, cellHeight)
		}
	}

	/**
	 * views[0] takes the full-width top half, so the list must hold at least one view.
	 */
	override fun layoutBig(views: List<View>) {
		val width = findViewById<FrameLayout>(R.id.videos).measuredWidth
		val height = findViewById<FrameLayout>(R.id.videos).measuredHeight

		val topView = views[0]

		layout(topView, 0, 0, width, height/2)

		// Small views form a grid of three columns in the lower half
		val smallViewSize = Point(width/3, height/2/3)

		// Children start after big child
		val top = height/2
		// The rows of small views are centered vertically within the lower half. For example, at
		// 900x1200 with 5 views: top is 600, a small cell is 300x200, 4 small views need 2 rows
		// (400 px), and topOffset is 600 + (600 - 400) / 2 = 700.
		val topOffset = top + (top - Math.ceil((views.size-1)/3.toDouble()).toInt()*smallViewSize.y)/2
		// Small view i is views[i+1]. Its column is i % 3 and its row is i / 3. In the example, i
		// = 3 lands at x = 0, y = 900.
		for (i in 0 until views.size-1) {
			layout(
				views[i+1],
				i%3*smallViewSize.x,
				topOffset + i/3*smallViewSize.y,
				smallViewSize.x,
				smallViewSize.y
			)
		}
	}

	@Subscribe override fun on(e: ChangeScreenCaptureState) {
		super.on(e)
	}
}
