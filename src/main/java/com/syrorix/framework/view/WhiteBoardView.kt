/*
 * Hosts a drawing board larger than the screen and shows one off-screen bitmap per WhiteBoardType
 * through a single ImageView. Touch moves on the board become DrawPath segments. Each segment is
 * sent through the bound WhiteBoardService and also posted on FaceHubBus as ReceiveDrawPath, so
 * local and remote strokes reach the canvas through the same subscriber. Bus events also pan the
 * board with the arrow buttons, clear a board, draw a background image, switch the current board
 * and reset transparency. The shared state is the bitmaps map, the current board type and the
 * board's RelativeLayout margins.
 */
package com.syrorix.framework.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.app.FragmentActivity
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import com.daimajia.easing.Glider
import com.daimajia.easing.Skill
import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.R
import com.syrorix.framework.event.CenteringWhiteBoard
import com.syrorix.framework.event.ChangeScreen
import com.syrorix.framework.event.ChangeWhiteBoard
import com.syrorix.framework.event.MoveWhiteBoard
import com.syrorix.framework.event.ReceiveActivityResult
import com.syrorix.framework.event.ReceiveClear
import com.syrorix.framework.event.ReceiveDrawPath
import com.syrorix.framework.event.RotateScreen
import com.syrorix.framework.event.UpdateCallStatus
import com.syrorix.framework.event.WhiteBoardBackground
import com.syrorix.framework.ext.gone
import com.syrorix.framework.ext.hide
import com.syrorix.framework.ext.show
import com.syrorix.framework.ext.shown
import com.syrorix.framework.ext.slideOut
import com.syrorix.framework.model.DrawPath
import com.syrorix.framework.model.WhiteBoardType
import com.syrorix.framework.service.WhiteBoardService
import com.syrorix.framework.util.Utils
import com.syrorix.framework.view.component.IconButtonView
import com.syrorix.framework.webrtc.CallStatus
import com.nineoldandroids.animation.Animator
import com.nineoldandroids.animation.AnimatorSet
import com.nineoldandroids.animation.ObjectAnimator
import com.squareup.otto.Subscribe
import java.io.ByteArrayOutputStream
import java.util.Timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WhiteBoardView : FrameLayout{

    /**
     * Percent value for the seek bar and board transparency when the whiteboard screen is shown;
     * 50 gives alpha 0.5.
     */
    private val defaultAlpha = 50

    /**
     * The context must be a FragmentActivity, or the cast throws. Inflation has to come before
     * both init calls because they look up views from the inflated layout.
     */
    constructor(context: Context?) : super(context) {
        val inflater = (context as FragmentActivity).layoutInflater
        inflater.inflate(R.layout.whiteboard, this)
        initWhiteBoard()
        initButtons()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Must be bound before the first touch-down on the board, because makeDrawPath is reached
     * through !! there.
     */
    var service: WhiteBoardService? = null

    /**
     * Sizes the board from the larger screen side: height is that side and width is height / 3 * 4
     * in integer math. For a 1080x1920 screen, height is 1920 and width is 640 * 4 = 2560, so the
     * board is wider than the screen in either orientation.
     */
    private fun initWhiteBoard() {
        val board = findViewById<FrameLayout>(R.id.board)
        val boardP = board.layoutParams
        val size = Utils.screenSize(context)
        val height = if (size.x > size.y) size.x else size.y
        boardP.width = height / 3 * 4
        boardP.height = height
        // ACTION_DOWN starts a new path at the finger. Each ACTION_MOVE extends it to the new
        // point, sends it, draws it locally through the bus, and then continues from renew() for
        // the next segment.
        findViewById<FrameLayout>(R.id.board).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    drawPath = service!!.makeDrawPath()
                    drawPath.setLocation(event.x, event.y, boardP.width, boardP.height)
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    drawPath.setLocation(event.x, event.y, boardP.width, boardP.height)
                    service?.send(drawPath, current) // 发送到服务端
                    FaceHubBus.post(ReceiveDrawPath(drawPath, current)) // 自己也画
                    drawPath = drawPath.renew()
                }
                return true
            }
        })

        // Called directly rather than posted, to set current and create the ImageView. The
        // in-place edits to boardP above come first, so the first bitmap gets the board size.
        on(ChangeWhiteBoard(WhiteBoardType.DEFAULT))
        centeringWhiteboard()
        // Shared canvas size read by the WhiteBoardBackground handler to scale incoming images.
        DrawPath.Param.myCanvasSize.x = boardP.width.toFloat()
        DrawPath.Param.myCanvasSize.y = boardP.height.toFloat()
    }

    private fun initButtons() {
        // An empty click listener makes the whole view clickable, so taps on empty areas stop here
        // instead of reaching views beneath.
        this.setOnClickListener{}

        // Clears the remote board through the service and posts ReceiveClear so this board is
        // wiped and recentered too.
        findViewById<IconButtonView>(R.id.clear).setOnClickListener {
            service?.clear(current)
            FaceHubBus.post(ReceiveClear(current))
        }

        findViewById<IconButtonView>(R.id.save).setOnClickListener {
            GlobalScope.launch(Dispatchers.Main) {
                it.hide()
                withContext(Dispatchers.IO)
                {

                }
                it.show()
            }
        }

        findViewById<IconButtonView>(R.id.capture).setOnClickListener {
        }

        // Returns to the camera screen from the default board, and to the map screen from any
        // other board type.
        findViewById<IconButtonView>(R.id.close).setOnClickListener {
            slideOut {}
            if (current == WhiteBoardType.DEFAULT) {
                FaceHubBus.post(ChangeScreen.Camera)
            } else {
                FaceHubBus.post(ChangeScreen.GoogleMap)
            }
        }

        findViewById<FrameLayout>(R.id.seekContainer).setOnClickListener {
            // 避免前一層觸控事件
            hideAlphaControl()
        }

        findViewById<LinearLayout>(R.id.seekBalloon).setOnClickListener {
            // 避免前一層觸控事件 || 使任何東西不干擾seek bar 的拖拽
        }

        // Toggles the alpha panel based on whether its container is currently shown.
        findViewById<IconButtonView>(R.id.transparency).setOnClickListener {
            val visible = findViewById<FrameLayout>(R.id.seekContainer).shown
            if (visible) {
                hideAlphaControl()
            } else {
                showAlphaControl()
            }
        }

        findViewById<SeekBar>(R.id.seek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Maps seek progress to alpha by dividing by 100, so progress 50 gives 0.5 on both
                // the background and the board.
                findViewById<FrameLayout>(R.id.bg).alpha = progress / 100f
                findViewById<FrameLayout>(R.id.board).alpha = progress / 100f
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        findViewById<SeekBar>(R.id.seek).bringToFront()
        findViewById<FrameLayout>(R.id.seekContainer).hide()

        // Each ACTION_DOWN moves the board one pixel. Up and left add 1 to the margin, which
        // shifts the board down or right to reveal its top or left edge. Posted, so they are set
        // after IconButtonView sets its own touch listener on attach.
        post {
            findViewById<IconButtonView>(R.id.upArrow).setOnTouchListener(createArrowTapEvent(0, 1))
            findViewById<IconButtonView>(R.id.leftArrow).setOnTouchListener(createArrowTapEvent(1, 0))
            findViewById<IconButtonView>(R.id.rightArrow).setOnTouchListener(createArrowTapEvent(-1, 0))
            findViewById<IconButtonView>(R.id.downArrow).setOnTouchListener(createArrowTapEvent(0, -1))
        }
    }

    /**
     * Reacts only to ACTION_DOWN, so holding an arrow moves the board one step. Returning true
     * consumes the whole gesture. The move goes through the bus with the current board type.
     */
    private fun createArrowTapEvent(x: Int, y: Int): View.OnTouchListener {
        return object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    FaceHubBus.post(MoveWhiteBoard(x, y, current))
                }
                return true
            }
        }
    }

    @Subscribe
    fun on(e: MoveWhiteBoard) {
        val size = Utils.screenSize(context)
        val board = findViewById<FrameLayout>(R.id.board)
        val boardP = board.layoutParams
        val xRank = size.x - boardP.width
        val yRank = size.y - boardP.height

        val boardRP = board.layoutParams as RelativeLayout.LayoutParams

        boardRP.leftMargin = boardRP.leftMargin + e.x
        boardRP.topMargin = boardRP.topMargin + e.y

        if (boardRP.leftMargin > 0) { boardRP.leftMargin = 0 }
        if (boardRP.leftMargin < xRank) { boardRP.leftMargin = xRank }
        if (boardRP.topMargin > 0) { boardRP.topMargin = 0 }
        if (boardRP.topMargin < yRank) { boardRP.topMargin = yRank }

        Utils.debug("WBT: ($x, $y) ($xRank, $yRank) -> (${boardRP.leftMargin}, ${boardRP.topMargin})")

        // Reassigning layoutParams makes the parent re-layout with the new margins.
        board.layoutParams = boardRP

        changeArrowStatus()
    }

    /**
     * Centers the board with margins that are half the (negative) size difference. On a 1920x1080
     * landscape screen the board is 2560x1920, giving margins of -320 and -420.
     */
    private fun centeringWhiteboard() {
        val size = Utils.screenSize(context)
        val board = findViewById<FrameLayout>(R.id.board)
        val boardP = board.layoutParams
        val xMargin = (size.x - boardP.width) / 2
        val yMargin = (size.y - boardP.height) / 2

        val boardRP = board.layoutParams as RelativeLayout.LayoutParams

        boardRP.leftMargin = xMargin
        boardRP.topMargin = yMargin

        board.layoutParams = boardRP

        changeArrowStatus()
    }

    /**
     * Each arrow is colored as enabled only while the board can still move that way. Left and up
     * are enabled while their margin is not 0. Right and down are enabled while their margin has
     * not reached the negative bound. In portrait, yBound and the centered top margin are both 0,
     * so up and down show as disabled.
     */
    private fun changeArrowStatus() {
        val size = Utils.screenSize(context)
        val board = findViewById<FrameLayout>(R.id.board)
        val boardP = board.layoutParams
        val xBound = size.x - boardP.width
        val yBound = size.y - boardP.height

        val boardRP = board.layoutParams as RelativeLayout.LayoutParams

        val leftArrowView = findViewById<IconButtonView>(R.id.leftArrow)
        changeArrowColor(leftArrowView, boardRP.leftMargin != 0)

        val rightArrowView = findViewById<IconButtonView>(R.id.rightArrow)
        changeArrowColor(rightArrowView, boardRP.leftMargin != xBound)

        val upArrowView = findViewById<IconButtonView>(R.id.upArrow)
        changeArrowColor(upArrowView, boardRP.topMargin != 0)

        val downArrowView = findViewById<IconButtonView>(R.id.downArrow)
        changeArrowColor(downArrowView, boardRP.topMargin != yBound)
    }

    private fun changeArrowColor(icon: IconButtonView, enable: Boolean) {
        icon.changeIconColor(if (enable) R.color.enable_arrow else R.color.disable_arrow)
    }

    /**
     * The container is shown before the 400 ms fade-in starts so the alpha animation is visible.
     */
    private fun showAlphaControl() {
        val easing = Skill.QuadEaseIn
        findViewById<FrameLayout>(R.id.seekContainer).show()
        findViewById<IconButtonView>(R.id.transparency).changeIconBg(R.drawable.icon_black)

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
                Glider.glide(easing, 400f,
                        ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.seekContainer), "alpha", 0f, 1f)
                )
        )
        animatorSet.setDuration(400)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                findViewById<FrameLayout>(R.id.seekContainer).show()
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }
        })
        animatorSet.start()
    }

    /**
     * The container stays visible during the fade-out and is hidden only in onAnimationEnd. A
     * cancelled animation leaves it shown.
     */
    private fun hideAlphaControl() {
        val easing = Skill.QuadEaseOut
        findViewById<IconButtonView>(R.id.transparency).changeIconBg(R.drawable.icon_gray)

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
                Glider.glide(easing, 400f,
                        ObjectAnimator.ofFloat(findViewById<FrameLayout>(R.id.seekContainer), "alpha", 1f, 0f)
                )
        )
        animatorSet.setDuration(400)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {
                findViewById<FrameLayout>(R.id.seekContainer).hide()
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }
        })
        animatorSet.start()
    }

    fun disableScreenCapture() {
        findViewById<IconButtonView>(R.id.capture).gone()
    }

    fun enableScreenCapture() {
        findViewById<IconButtonView>(R.id.capture).show()
    }

    fun bind(service: WhiteBoardService?) {
        this.service = service
    }

    /**
     * One bitmap per board type, created lazily by getBitmap, replaced by renewBitmap and recycled
     * by release.
     */
    private val bitmaps = HashMap<WhiteBoardType, Bitmap>()
    private var imageView: ImageView? = null
    /**
     * The segment being drawn by the current touch gesture; it is replaced on each ACTION_DOWN.
     */
    private var drawPath: DrawPath = DrawPath()
    var drawPathList = arrayListOf<DrawPath>()
    private var moveTimer: Timer? = null

    /**
     * Board type that is displayed and that touches, clears and arrow moves are tagged with.
     */
    var current = WhiteBoardType.DEFAULT

    @Subscribe
    fun on(e: ReceiveDrawPath) {
        val bitmap = getBitmap(e.board)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.color = e.path.color()
        paint.strokeWidth = e.path.lineWidth * context.resources.displayMetrics.density
        canvas.drawLine(
                e.path.aLocation.x, e.path.aLocation.y,
                e.path.bLocation.x, e.path.bLocation.y, paint)
        canvas.drawPoint(e.path.aLocation.x, e.path.aLocation.y, paint)

        updateImageView()
    }

    @Subscribe
    fun on(e: ReceiveClear) {
        renewBitmap(e.board)
        updateImageView()
        centeringWhiteboard()
    }

    @Subscribe
    fun on(e: UpdateCallStatus) {
        if (CallStatus.InCall == e.callStatus) {
            service?.bind()
        }
    }

    @Subscribe
    fun on(e: ChangeScreen) {
        if (ChangeScreen.isWhiteBoard(e)) {
            findViewById<SeekBar>(R.id.seek).progress = defaultAlpha
            findViewById<FrameLayout>(R.id.bg).alpha = defaultAlpha / 100f
            findViewById<FrameLayout>(R.id.board).alpha = defaultAlpha / 100f
        }
    }

    @Subscribe
    fun on(e: WhiteBoardBackground) {
        // 取得指定白板，並換成背景
        val bitmap = getBitmap(e.board) // get whiteboard

        // Fits the image to the canvas along its longer side and keeps the aspect ratio. On a
        // 2560x1920 canvas, 1000x500 becomes 2560x1280 and 600x800 becomes 1440x1920. Square
        // images take the height branch.
        var width = e.bmp.width
        var height = e.bmp.height

        val size = DrawPath.Param.myCanvasSize

        if (width > height) {
            val ratio = size.x / width
            width = size.x.toInt()
            height = (height * ratio).toInt()
        } else {
            val ratio = size.y / height
            width = (width * ratio).toInt()
            height = size.y.toInt()
        }

        val bmp = Bitmap.createScaledBitmap(e.bmp, width, height, false)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        // Painted at the top-left over whatever the board already holds.
        canvas.drawBitmap(bmp, 0f, 0f, paint)
        updateImageView()
    }

    @Subscribe
    fun on(e: RotateScreen) {
        // Launched on Dispatchers.Main, so centering is dispatched to run later on the main thread
        // rather than inline in the bus call.
        GlobalScope.launch(Dispatchers.Main) {
            centeringWhiteboard()
        }
    }

    @Subscribe
    fun on(e: ReceiveActivityResult) {
        // Ignores results that are not OK and request codes other than the whiteboard image pick.
        if (!e.ok()) { return }

        when (e.requestCode) {
            ReceiveActivityResult.ID.PICK_CONTENT_WHITEBOARD -> {
                val data = e.data ?: return
                val uri = data.data

                // Decodes the picked image, re-encodes it as JPEG at quality 80 and hands the
                // bytes to the service as the background.
                val bitmap = context.contentResolver.openInputStream(uri).use {
                    BitmapFactory.decodeStream(it)
                }

                val byteArrayOutputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)

                service?.background(byteArrayOutputStream.toByteArray())
            }
        }
    }

    @Subscribe
    fun on(e: ChangeWhiteBoard) {
        current = e.board
        updateImageView()
        if (e.enableArrow) {
            findViewById<RelativeLayout>(R.id.arrowWrapper).show()
        } else {
            findViewById<RelativeLayout>(R.id.arrowWrapper).hide()
        }
    }

    @Subscribe
    fun on(e: CenteringWhiteBoard) {
        centeringWhiteboard()
    }

    /**
     * A new bitmap matches the board's layout size, which initWhiteBoard sets before any bitmap is
     * made.
     */
    private fun newBitmap(): Bitmap {
        val board = findViewById<FrameLayout>(R.id.board)
        val p = board.layoutParams
        return Bitmap.createBitmap(p.width, p.height, Bitmap.Config.ARGB_8888)
    }

    private fun renewBitmap(board: WhiteBoardType) {
        bitmaps[board]?.recycle()
        bitmaps[board] = newBitmap()
    }

    /**
     * Creates the ImageView once, with a MATRIX scale type, and adds it to the board. Later calls
     * only swap in the current board's bitmap.
     */
    private fun updateImageView() {
        if (null == imageView) {
            imageView = ImageView(context)
            imageView!!.scaleType = ImageView.ScaleType.MATRIX
            findViewById<FrameLayout>(R.id.board).addView(imageView)
        }
        imageView!!.setImageBitmap(getBitmap(current))
    }

    /**
     * Removes the ImageView now and adds it back in a later main-thread dispatch, so the board
     * lays it out again.
     */
    fun forceUpdate() {
        findViewById<FrameLayout>(R.id.board).removeView(imageView)

        GlobalScope.launch(Dispatchers.Main) {
            findViewById<FrameLayout>(R.id.board).addView(imageView)
        }
    }

    /**
     * 確保一定會拿到 bitmap
     */
    internal fun getBitmap(board: WhiteBoardType): Bitmap {
        var bitmap = bitmaps[board]
        if (bitmap == null) {
            bitmap = newBitmap()
            bitmaps[board] = bitmap
        }
        return bitmap
    }

    /**
     * After this the map is empty, so the next getBitmap for any board creates a fresh blank
     * bitmap.
     */
    fun release() {
        bitmaps.forEach {
            it.value.recycle()
        }

        bitmaps.clear()
    }
}
