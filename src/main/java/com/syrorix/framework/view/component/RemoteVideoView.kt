/*
 * Displays the remote party's video in an inflated layout and switches its overlays by call state.
 * The on(ConnectToRemoteVideoTrack) handler builds a SurfaceViewRenderer, registers it as a target
 * of the event's ProxyRenderer, adds it to the video container and then moves to InCall. The
 * on(UpdateCallStatus) handler chooses between the waiting view, the rotating spinner and the
 * no-video poster. release() detaches and frees the renderer, and disconnect() and init() call it
 * before resetting to NoCall. The blind and screen-switch buttons fade in and out through
 * AnimatorSets.
 */
package com.syrorix.framework.view.component

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.daimajia.easing.Skill
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.R
import com.syrorix.framework.event.ChangeBlind
import com.syrorix.framework.event.ChangeOwner
import com.syrorix.framework.event.ConnectToRemoteVideoTrack
import com.syrorix.framework.event.DisconnectRemote
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.event.UpdateRemoteMediaStatus
import com.syrorix.framework.ext.fadeIn
import com.syrorix.framework.ext.fadeOut
import com.syrorix.framework.ext.gone
import com.syrorix.framework.ext.hide
import com.syrorix.framework.ext.isNotGone
import com.syrorix.framework.ext.show
import com.syrorix.framework.util.GL
import com.syrorix.framework.view.animation.AnimatorAdapter
import com.syrorix.framework.webrtc.CallStatus
import com.syrorix.framework.webrtc.ProxyRenderer
import com.nineoldandroids.animation.AnimatorSet
import com.nineoldandroids.animation.ObjectAnimator
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * 通信相手の映像を表示するView．
 */
class RemoteVideoView : VideoView {
    /** 相手の映像を表示するためのレンダラー */
    var remoteVideoRenderer: SurfaceViewRenderer? = null
    /**
     * The ProxyRenderer that feeds remoteVideoRenderer, kept so release() can remove the target
     * from it.
     */
    var renderer: ProxyRenderer? = null

    /**
     * Read once in on(ConnectToRemoteVideoTrack) and reapplied when it is non-null.
     */
    private var mediaStatus: UpdateRemoteMediaStatus? = null

    /**
     * Set by on(ChangeBlind) and not read anywhere in this class.
     */
    var blind: Boolean = false

    /**
     * The status most recently passed to on(UpdateCallStatus).
     */
    var callStatus = CallStatus.NoCall

    /**
     * The spinner's rotation animator; it is ended and set to null whenever the spinner stops.
     */
    private var spinnerAnimation: ObjectAnimator? = null

    /**
     * Every constructor inflates the same layout into this view, so the findViewById lookups below
     * need one of them to have run.
     */
    constructor(context: Context?): super(context) {
        View.inflate(getContext(), R.layout.remote_video, this)
        callStatus = CallStatus.NoCall
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(getContext(), R.layout.remote_video, this)
        callStatus = CallStatus.NoCall
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        View.inflate(getContext(), R.layout.remote_video, this)
        callStatus = CallStatus.NoCall
    }

    /** ビューのカスタマイズを行う */
    fun customizeWithConfig(config: FaceHubConfig, setting: FaceHubSetting) {

        // The poster and spinner images replace the layout defaults only when the setting supplies
        // them.
        setting.posterImage?.let { posterImage ->
            findViewById<ImageView>(R.id.remoteNoVideoImage).setImageBitmap(posterImage)
        }

        setting.spinnerImage?.let { spinnerImage ->
            findViewById<ImageView>(R.id.spinner).setImageBitmap(spinnerImage)
        }

        // Room calls set the waiting view gone, and the isNotGone guards in on(UpdateCallStatus)
        // then keep it from being shown or hidden.
        if (config.callType.isRoom()) {
            findViewById<LinearLayout>(R.id.remoteWaitingPeerView).gone()
        }
    }

    /** 映像消去 */
    fun disconnect() {
        // The renderer is released first, then the spinner is stopped and the overlays are reset
        // through the NoCall branch.
        release()
        spinnerAnimation?.end()
        spinnerAnimation = null
        on(UpdateCallStatus(CallStatus.NoCall))
    }

    /** 状況に応じた画面へ切り替え */
    fun on(e: UpdateCallStatus) {
        // The status is stored before dispatch, so the else branch still records it even though it
        // changes nothing on screen.
        callStatus = e.callStatus
        when (e.callStatus) {
            CallStatus.WaitingForPeer -> {
                if (findViewById<LinearLayout>(R.id.remoteWaitingPeerView).isNotGone()) {
                    findViewById<LinearLayout>(R.id.remoteWaitingPeerView).show()
                }
            }
            // While signaling or connecting, the poster is hidden and the spinner takes its place.
            CallStatus.StartSignaling, CallStatus.Connecting -> {
                findViewById<ImageView>(R.id.remoteNoVideoImage).hide()

                if (findViewById<LinearLayout>(R.id.remoteWaitingPeerView).isNotGone()) {
                    findViewById<LinearLayout>(R.id.remoteWaitingPeerView).hide()
                }
                findViewById<LinearLayout>(R.id.spinnerContainer).show()

                // A new infinite animator is built per event, one full turn every 2000 ms, and the
                // previous one is ended. It stops only on InCall, NoCall or disconnect().
                spinnerAnimation?.end()
                spinnerAnimation = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.spinner), "rotation", 0f, 360f).apply {
                    duration = 2000
                    repeatCount = ObjectAnimator.INFINITE
                }
                spinnerAnimation?.start()
            }
            // Hiding the whole no-video overlay reveals the renderer underneath it.
            CallStatus.InCall -> {
                // 通信が開始した
                spinnerAnimation?.end()
                spinnerAnimation = null
                findViewById<RelativeLayout>(R.id.remoteNoVideo).gone()
            }
            // This branch restores the poster overlay and hides the spinner, which is the state
            // that disconnect() and init() return to.
            CallStatus.NoCall -> {
                spinnerAnimation?.end()
                spinnerAnimation = null
                findViewById<RelativeLayout>(R.id.remoteNoVideo).show()
                findViewById<ImageView>(R.id.remoteNoVideoImage).show()
                findViewById<LinearLayout>(R.id.spinnerContainer).hide()
                callStatus = CallStatus.NoCall
            }
            else -> {
            }
        }
    }

    /** 受け取った映像をviewに接続 */
    fun on(e: ConnectToRemoteVideoTrack) {
        // Releasing first removes the old target from its ProxyRenderer and leaves the container
        // empty, so only one renderer is ever attached.
        release()

        val remoteVideoRenderer = object: SurfaceViewRenderer(context) {
            // This starts as SCALE_ASPECT_BALANCED, but the setScalingType(e.scalingType) call in
            // the apply block replaces it through the override below.
            var defaultScalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
            override fun setScalingType(scalingType: RendererCommon.ScalingType) {
                super.setScalingType(scalingType)
                defaultScalingType = scalingType
            }

            // super.onMeasure の前に，常に元のscalingTypeを設定し直す．
            override fun onMeasure(widthSpec: Int, heightSpec: Int) {
                super.setScalingType(defaultScalingType)
                super.onMeasure(widthSpec, heightSpec)
            }
        }.apply {
            // The renderer is initialised with the shared EGL context from GL.context() before
            // anything else is configured. The media-overlay Z order places its surface above
            // other surfaces in the window.
            init(GL.context(), null)
            setZOrderMediaOverlay(true)
            setMirror(false)
            setEnableHardwareScaler(true)
            setScalingType(e.scalingType)
        }

        // Frames are routed to the renderer only after it has been initialised.
        e.renderer.addTarget(remoteVideoRenderer)

        // The renderer wraps its content and is centred in the FrameLayout container.
        val layoutParams = FrameLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
        }
        remoteVideoRenderer.layoutParams = layoutParams

        this.remoteVideoRenderer = remoteVideoRenderer

        this.renderer = e.renderer

        findViewById<FrameLayout>(R.id.remoteVideoContainer).addView(this.remoteVideoRenderer)
        requestLayout()

        mediaStatus?.let { on(it) }

        // Switching to InCall hides the no-video overlay so the new renderer becomes visible.
        on(UpdateCallStatus(CallStatus.InCall))
    }

    /** 相手の動画状況によってアイコンを切り替える */
    fun on(e: UpdateRemoteMediaStatus) {
        // For example, videoStatus false with audioStatus true shows the status panel with the
        // speaker icon and "音声のみ"; if both are false it shows the camera icon and "映像OFF".
        if (e.videoStatus) {
            findViewById<RelativeLayout>(R.id.remoteVideoStatus).hide()
        } else {
            findViewById<RelativeLayout>(R.id.remoteVideoStatus).show()

            if (e.audioStatus) {
                findViewById<IconButtonView>(R.id.remoteVideoStatusIcon).changeIcon(R.string.icon_speaker)
                findViewById<TextView>(R.id.remoteVideoStatusMessage).text = "音声のみ"

            } else {
                findViewById<IconButtonView>(R.id.remoteVideoStatusIcon).changeIcon(R.string.icon_camera_d)
                findViewById<TextView>(R.id.remoteVideoStatusMessage).text = "映像OFF"
            }
        }

        // The microphone indicator appears whenever audio is off, whatever the video state.
        findViewById<IconButtonView>(R.id.remoteMic2).show(!e.audioStatus)
    }

    /** 通信を切断 */
    fun on(e: DisconnectRemote) {
        disconnect()
    }

    /** 相手の声・顔の消去を切り替える */
    fun on(e: ChangeBlind) {
        // Enabling blind pushes a status with both audio and video false, which shows the
        // camera-off panel and the microphone indicator. Disabling it pushes both true, which
        // hides them.
        blind = e.enable

        if (e.enable) {
            findViewById<IconButtonView>(R.id.remoteBlind).changeIcon(R.string.icon_disappear)
            on(UpdateRemoteMediaStatus(false, false, Point(0, 0), 0))
        } else {
            findViewById<IconButtonView>(R.id.remoteBlind).changeIcon(R.string.icon_appear)
            on(UpdateRemoteMediaStatus(true, true, Point(0, 0), 0))
        }
    }

    /**
     * The blind button is hidden when the event reports the owner as the local user.
     */
    fun on(e: ChangeOwner) {
        findViewById<IconButtonView>(R.id.remoteBlind).show(!e.isMe)
    }

    /** 「画面置換」ボタンを無効にする */
    fun disableReplaceVideo() {
        findViewById<IconButtonView>(R.id.remoteSwitchScreen).gone()
    }

    /** 接続中に表示するメッセージを変更 */
    fun changeConnectingMessage(message: String) {
        findViewById<TextView>(R.id.spinnerMessage).text = message
    }

    /** 映像化にあるアイコンたちを消去する */
    fun hideButtons() {
        // Each button that is not gone is first made visible so its fade starts from a shown
        // state. After the fade it is hidden in the finish listener.
        val skills = Skill.QuadEaseOut
        val animDuration: Long = 400

        if (isEnableBlind()) { findViewById<IconButtonView>(R.id.remoteBlind).show() }
        if (findViewById<IconButtonView>(R.id.remoteSwitchScreen).isNotGone()) { findViewById<IconButtonView>(R.id.remoteSwitchScreen).show() }

        val animSet = AnimatorSet().apply {
            if (isEnableBlind()) {
                playTogether(findViewById<IconButtonView>(R.id.remoteBlind).fadeOut(skills, 400f))
            }
            if (findViewById<IconButtonView>(R.id.remoteSwitchScreen).isNotGone()) {
                playTogether(findViewById<IconButtonView>(R.id.remoteSwitchScreen).fadeOut(skills, 400f))
            }
            // The set's 400 ms duration is applied to every child animation, so it overrides the
            // per-button fades.
            duration = animDuration
            addListener(AnimatorAdapter.finish {
                if (isEnableBlind()) { findViewById<IconButtonView>(R.id.remoteBlind).hide() }
                if (findViewById<IconButtonView>(R.id.remoteSwitchScreen).isNotGone()) { findViewById<IconButtonView>(R.id.remoteSwitchScreen).hide() }
            })
        }
        animSet.start()
    }

    /** 映像化にあるアイコンたちを表示する */
    fun showButtons() {
        // This mirrors hideButtons() with ease-in fades and no finish listener, so the buttons
        // stay shown afterwards.
        val skills = Skill.QuadEaseIn
        val animDuration: Long = 400

        if (isEnableBlind()) { findViewById<IconButtonView>(R.id.remoteBlind).show() }
        if (findViewById<IconButtonView>(R.id.remoteSwitchScreen).isNotGone()) { findViewById<IconButtonView>(R.id.remoteSwitchScreen).show() }

        val animSet = AnimatorSet().apply {
            if (isEnableBlind()) {
                playTogether(findViewById<IconButtonView>(R.id.remoteBlind).fadeIn(skills, 400f))
            }
            if (findViewById<IconButtonView>(R.id.remoteSwitchScreen).isNotGone()) {
                playTogether(findViewById<IconButtonView>(R.id.remoteSwitchScreen).fadeIn(skills, 400f))
            }
            duration = animDuration
        }
        animSet.start()
    }

    /** 通信相手を消す機能を起動 */
    fun enableBlind() {
        // Making the button visible also makes isEnableBlind() true, so hideButtons() and
        // showButtons() start animating it.
        findViewById<IconButtonView>(R.id.remoteBlind).show()
    }

    /**
     * The check is on the gone state, so a button that was only hidden still counts as enabled.
     */
    private fun isEnableBlind() = findViewById<IconButtonView>(R.id.remoteBlind).isNotGone()

    /**
     * The screen-switch icon shows compress while the view is expanded and expand otherwise.
     */
    override fun setExpanded(expanded: Boolean) {
        // 拡大状態に応じて「画面置換」ボタンのアイコンを切り替える
        if (expanded) {
            findViewById<IconButtonView>(R.id.remoteSwitchScreen).changeIcon(R.string.icon_compress)
        } else {
            findViewById<IconButtonView>(R.id.remoteSwitchScreen).changeIcon(R.string.icon_expand)
        }
    }

    /** Videoを解放 */
    fun release() {
        // The target is removed before the renderer is released so that the ProxyRenderer stops
        // delivering frames to it. When no renderer exists, only the two fields are cleared, so a
        // second call changes nothing.
        remoteVideoRenderer?.let { remoteVideoRenderer ->
            renderer?.removeTarget(remoteVideoRenderer)
            remoteVideoRenderer.release()
            findViewById<FrameLayout>(R.id.remoteVideoContainer).removeAllViews()
        }
        remoteVideoRenderer = null
        renderer = null
    }

    /** 初期状態に戻す */
    fun init() {
        // This matches disconnect() except that it does not stop the spinner itself; the NoCall
        // branch ends it anyway.
        release()
        on(UpdateCallStatus(CallStatus.NoCall))
    }
}
