/*
 * Shows the local camera preview during a call, together with status overlays, control buttons and
 * grid and pointer overlays. Call events reach it through the `on` overloads.
 * ConnectToLocalVideoTrack builds a SurfaceViewRenderer, registers it as a target of the event's
 * ProxyRenderer and adds it to localVideoContainer; release undoes each of those steps. The last
 * UpdateLocalMediaStatus is cached in mediaStatus and applied again whenever a new renderer is
 * connected. The grid and pointer overlays take their size from the renderer's width and height,
 * so updateGrid does nothing until a renderer exists.
 */
package com.syrorix.framework.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.daimajia.easing.Skill
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.R
import com.syrorix.framework.config.CompanyConfig
import com.syrorix.framework.event.ConnectToLocalVideoTrack
import com.syrorix.framework.event.DoneSwitchCamera
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.event.UpdateLocalMediaStatus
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Each constructor inflates local_video into this view, so the child ids looked up with
 * findViewById below exist right after construction.
 */
class LocalVideoView: VideoView  {

    constructor(context: Context?) : super(context){
        inflate(getContext(), R.layout.local_video, this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs){
        inflate(getContext(), R.layout.local_video, this)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        inflate(getContext(), R.layout.local_video, this)
    }

    /**
     * Only the poster image is applied; when posterImage is null, localNoVideoImage keeps whatever
     * image the layout gave it.
     */
    fun customizeWithConfig(setting: FaceHubSetting) {
        setting.posterImage?.also { bitmap ->
            findViewById<ImageView>(R.id.localNoVideoImage).setImageBitmap(bitmap)
        }
    }

    fun disconnect() {
        release()
    }

    /**
     * NoCall shows the localNoVideo placeholder and hides the cursor, while WaitingForPeer and
     * InCall only set the placeholder to gone so the video container behind it shows.
     */
    fun on(e: UpdateCallStatus) {
        when(e.callStatus){
            CallStatus.NoCall -> {
                findViewById<View>(R.id.cursor).hide()
                findViewById<View>(R.id.localNoVideo).show()
            }
            CallStatus.WaitingForPeer -> {
                findViewById<View>(R.id.localNoVideo).gone()
            }
            CallStatus.InCall -> {
                findViewById<View>(R.id.localNoVideo).gone()
            }
        }
    }

    /**
     * The renderer currently added to localVideoContainer, or null when no track is connected.
     */
    var localVideoRenderer: SurfaceViewRenderer? = null
    /**
     * The source that localVideoRenderer is registered with as a target; it is kept so release can
     * call removeTarget on the same instance.
     */
    var renderer: ProxyRenderer? = null
    fun on(e: ConnectToLocalVideoTrack) {
        // Detaches and removes any earlier renderer first, so two renderers never share the
        // container or stay attached to a source.
        release()
        // This subclass records every scaling type that is set and applies it again before each
        // measure pass, so the chosen type holds through later layouts.
        var renderer = object : SurfaceViewRenderer(context) {
            var defaultScalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED

            override fun setScalingType(scalingType: RendererCommon.ScalingType) {
                super.setScalingType(scalingType)
                this.defaultScalingType = scalingType
            }

            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                super.setScalingType(defaultScalingType)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
        renderer.init(GL.context(), null)
        renderer.setZOrderMediaOverlay(true)
        // Mirroring is on only when the event type equals DoneSwitchCamera.front; every other
        // camera type is drawn unmirrored.
        renderer.setMirror(e.type == DoneSwitchCamera.front)
        renderer.setEnableHardwareScaler(true)
        renderer.setScalingType(e.scalingType)
        // The renderer is initialised before it is registered, so it is ready before the source
        // delivers any frame to it.
        e.renderer.addTarget(renderer)

        // WRAP_CONTENT with centre gravity lets the renderer size itself and sit in the middle of
        // the container instead of stretching to fill it.
        val layoutParams = android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        renderer.layoutParams = layoutParams
        this.localVideoRenderer = renderer
        this.renderer = e.renderer

        findViewById<FrameLayout>(R.id.localVideoContainer).addView(this.localVideoRenderer)
        requestLayout()

        // measure view size
        updateGridView()

        // Applies the cached media status so the icons and overlay match the current state after a
        // reconnect.
        mediaStatus?.also {
            on(it)
        }
    }


    /**
     * Registers a one-shot layout listener. Once this view has a nonzero measured size, the
     * listener removes itself, sizes the overlays, and sizes them again 500 ms later on the main
     * thread. It throws if called while localVideoRenderer is null.
     */
    fun updateGridView(){

        localVideoRenderer!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (measuredWidth > 0 && measuredHeight > 0) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    updateGrid()

                    GlobalScope.launch(Dispatchers.Main){
                        delay(500)
                        updateGrid()
                    }
                }
            }
        })
    }

    /**
     * The most recent media status; ConnectToLocalVideoTrack applies it again to a newly connected
     * renderer.
     */
    var mediaStatus: UpdateLocalMediaStatus? = null
    /**
     * With video on, the status overlay is hidden. With video off, the overlay is shown, with a
     * speaker icon when audio is on and a disabled camera icon when audio is off.
     */
    fun on(e: UpdateLocalMediaStatus){
        if(e.videoStatus){
            findViewById<View>(R.id.localVideoStatus).hide()
        }else{
            findViewById<View>(R.id.localVideoStatus).show()
            if(e.audioStatus){
                findViewById<IconButtonView>(R.id.localVideoStatusIcon).changeIcon(R.string.icon_speaker)
                findViewById<IconButtonView>(R.id.localVideoStatusMessage).setText("音声のみ")
            }else{
                findViewById<IconButtonView>(R.id.localVideoStatusIcon).changeIcon(R.string.icon_camera_d)
                findViewById<IconButtonView>(R.id.localVideoStatusMessage).setText("映像OFF")
            }
        }
        // The camera and mic buttons show a blue normal icon when that medium is on and a red
        // disabled icon when it is off.
        if(e.videoStatus) findViewById<IconButtonView>(R.id.localCamera).changeIcon(R.string.icon_camera, R.color.blue)
        else  findViewById<IconButtonView>(R.id.localCamera).changeIcon(R.string.icon_camera_d, R.color.red)

        findViewById<IconButtonView>(R.id.localMic).changeIcon(if(e.audioStatus) R.string.icon_mic else R.string.icon_mic_d,
            if(e.audioStatus) R.color.blue else R.color.red)

        // localMic2 is shown only while audio is off.
        findViewById<View>(R.id.localMic2).show(e.audioStatus.not())

        mediaStatus = e
    }

    fun disableReplaceVideo(){
        findViewById<View>(R.id.localSwitchScreen).gone()
    }

    /**
     * Swaps the switch-screen icon between compress and expand, then resizes the overlays because
     * the renderer's size may have changed.
     */
    override fun setExpanded(isExpanded: Boolean) {
        if(isExpanded)  findViewById<IconButtonView>(R.id.localSwitchScreen).changeIcon(R.string.icon_compress)
        else  findViewById<IconButtonView>(R.id.localSwitchScreen).changeIcon(R.string.icon_expand)
        updateGrid()
    }

    /**
     * When no renderer is connected the block is skipped and the fields are just set to null, so
     * repeated calls are harmless.
     */
    fun release() {
        localVideoRenderer?.let {
            renderer?.removeTarget(it)
            it.release()
            findViewById<FrameLayout>(R.id.localVideoContainer).removeAllViews()
        }
        localVideoRenderer = null
        renderer = null
    }

    /**
     * Buttons that are gone, such as localSwitchScreen after disableReplaceVideo, are skipped. The
     * rest are made visible and then faded in together over 400 ms with a quadratic ease-in.
     */
    fun showButtons(){
        val easing = Skill.QuadEaseIn
        val duration = 400f

        if(findViewById<IconButtonView>(R.id.localSwitchScreen).isNotGone())  findViewById<IconButtonView>(R.id.localSwitchScreen).show()
        if(findViewById<IconButtonView>(R.id.localCamera).isNotGone())        findViewById<IconButtonView>(R.id.localCamera).show()
        if(findViewById<IconButtonView>(R.id.localMic).isNotGone())           findViewById<IconButtonView>(R.id.localMic).show()

        AnimatorSet().also { set ->
            if(findViewById<IconButtonView>(R.id.localSwitchScreen).isNotGone())  set.playTogether(findViewById<IconButtonView>(R.id.localSwitchScreen).fadeIn(easing, duration))
            if(findViewById<IconButtonView>(R.id.localCamera).isNotGone())        set.playTogether(findViewById<IconButtonView>(R.id.localCamera).fadeIn(easing, duration))
            if(findViewById<IconButtonView>(R.id.localMic).isNotGone())           set.playTogether(findViewById<IconButtonView>(R.id.localMic).fadeIn(easing, duration))
            set.duration = duration.toLong()
            set.start()
        }
    }

    /**
     * Each button that is not gone is made visible so the fade starts from a shown state. The
     * buttons then fade out together over 400 ms and are hidden when the set finishes.
     */
    fun hideButtons(){
        val easing = Skill.QuadEaseOut
        val duration = 400f

        if(findViewById<IconButtonView>(R.id.localSwitchScreen).isNotGone())  findViewById<IconButtonView>(R.id.localSwitchScreen).show()
        if(findViewById<IconButtonView>(R.id.localCamera).isNotGone())        findViewById<IconButtonView>(R.id.localCamera).show()
        if(findViewById<IconButtonView>(R.id.localMic).isNotGone())           findViewById<IconButtonView>(R.id.localMic).show()

        AnimatorSet().also { set ->
            if(findViewById<IconButtonView>(R.id.localSwitchScreen).isNotGone())  set.playTogether(findViewById<IconButtonView>(R.id.localSwitchScreen).fadeOut(easing, duration))
            if(findViewById<IconButtonView>(R.id.localCamera).isNotGone())        set.playTogether(findViewById<IconButtonView>(R.id.localCamera).fadeOut(easing, duration))
            if(findViewById<IconButtonView>(R.id.localMic).isNotGone())           set.playTogether(findViewById<IconButtonView>(R.id.localMic).fadeOut(easing, duration))
            set.duration = duration.toLong()
            set.addListener(AnimatorAdapter.finish{
                if(findViewById<IconButtonView>(R.id.localSwitchScreen).isNotGone())  findViewById<IconButtonView>(R.id.localSwitchScreen).hide()
                if(findViewById<IconButtonView>(R.id.localCamera).isNotGone())        findViewById<IconButtonView>(R.id.localCamera).hide()
                if(findViewById<IconButtonView>(R.id.localMic).isNotGone())           findViewById<IconButtonView>(R.id.localMic).hide()
            })
            set.start()
        }
    }

    /**
     * Returns the view to its idle state: no renderer, the placeholder shown and the cursor
     * hidden.
     */
    fun init() {
        release()
        on(UpdateCallStatus(CallStatus.NoCall))
    }

    /**
     * The grid is stored and sized to the current renderer before it becomes visible, so it does
     * not appear with a stale size.
     */
    fun showGrid(grid: CompanyConfig.GridLine) {
        findViewById<GridView>(R.id.gridView).let {
            it.grid = grid
            updateGrid()
            it.show()
        }
    }

    fun hideGrid() {
        findViewById<GridView>(R.id.gridView).hide()
    }

    /**
     * Gives GridView and PointerView the renderer's current pixel size, for example 0 by 0 before
     * the first layout, which is why updateGridView waits for a measured size.
     */
    private fun updateGrid() {
        localVideoRenderer?.also { renderer ->
            findViewById<GridView>(R.id.gridView).setSize(renderer.width, renderer.height)
            findViewById<PointerView>(R.id.pointer).setSize(renderer.width, renderer.height)
        }
    }
}
