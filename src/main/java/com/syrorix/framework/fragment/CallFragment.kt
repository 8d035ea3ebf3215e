/*
 * Hosts a video call screen as a support-library Fragment: it loads call parameters, asks for
 * camera, microphone and storage permissions, starts the call and tears it down on Termination.
 * The host must assign config and setting before the view is created, since onCreateView and the
 * loaders read them. ViewManager owns the layouts and ServiceManager owns the call session; this
 * class drives both and reacts to events on the shared FaceHubBus through its @Subscribe handlers.
 * Control runs onActivityCreated, loadConfig, initViews, permission grant, startCall,
 * initByUsingNetwork. Termination then releases the fragment, shows a finish view or posts
 * Reconnect, which calls startCall again.
 */
package com.syrorix.framework.fragment

import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Toast

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubPermissions
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.R
import com.syrorix.framework.config.ParamsLoader
import com.syrorix.framework.config.loader.AxolLoader
import com.syrorix.framework.config.loader.CompanyConfigLoader
import com.syrorix.framework.config.loader.DestinationLoader
import com.syrorix.framework.config.loader.TicketLoader
import com.syrorix.framework.event.ChangeRotateLock
import com.syrorix.framework.event.ChangeScreen
import com.syrorix.framework.event.ChangeVisibleVideoView
import com.syrorix.framework.event.CloseFragment
import com.syrorix.framework.event.DecidedCallSide
import com.syrorix.framework.event.DoneConnection
import com.syrorix.framework.event.HideAcceptView
import com.syrorix.framework.event.Pause
import com.syrorix.framework.event.PlaySound
import com.syrorix.framework.event.Reconnect
import com.syrorix.framework.event.Resume
import com.syrorix.framework.event.RotateScreen
import com.syrorix.framework.event.ShowAcceptView
import com.syrorix.framework.event.ShowAlert
import com.syrorix.framework.event.ShowDialog
import com.syrorix.framework.event.ShowError
import com.syrorix.framework.event.ShowPreview
import com.syrorix.framework.event.StartActivityForResult
import com.syrorix.framework.event.StartTimer
import com.syrorix.framework.event.StoreFile
import com.syrorix.framework.event.SwitchCamera
import com.syrorix.framework.event.Termination
import com.syrorix.framework.event.ToggleGrid
import com.syrorix.framework.event.UpdateConfiguration
import com.syrorix.framework.fragment.component.ServiceManager
import com.syrorix.framework.fragment.component.ViewManager
import com.syrorix.framework.service.video.o2o.One2One
import com.syrorix.framework.socket.SocketCleaner
import com.syrorix.framework.traffic.AndroidTraffic
import com.syrorix.framework.util.Reachability
import com.syrorix.framework.util.Sound
import com.syrorix.framework.util.Translator
import com.syrorix.framework.util.Utils
import com.syrorix.framework.view.component.Snackbar
import com.squareup.otto.Subscribe

import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class CallFragment : Fragment() {
    /**
     * Must be assigned by the host before the view is created; lateinit throws if it is read
     * earlier.
     */
    lateinit var config: FaceHubConfig
    lateinit var setting: FaceHubSetting

    /**
     * Current rotation lock, mirrored to the activity's requested orientation and the rotate
     * button.
     */
    private var rotateLocked: Boolean = false
    /**
     * Repeating slow-network check started on DoneConnection; cancelled and cleared on
     * Termination.
     */
    private var slowNetworkWatchTimer: Timer? = null
    private var registered = false
    /**
     * True while an error dialog is open, so further ShowError events are dropped until OK is
     * pressed.
     */
    private var showedError = false
    /**
     * Becomes true at the first startCall; before that, onResume and onPause leave bus
     * registration alone.
     */
    private var initialized = false
    /**
     * Grid overlay state, changed only by ToggleGrid.
     */
    private var gridShowed = false

    val viewManager = ViewManager()
    val serviceManager = ServiceManager()

    /**
     * Set by the Termination handler and cleared by startCall and initByUsingNetwork; it makes
     * Termination run once per call and drops ShowError while a call is ending.
     */
    var termination = false
    /**
     * Task built from a StartTimer event, kept so Termination can cancel it.
     */
    var timer: TimerTask? = null
    /**
     * Recorded from DecidedCallSide; callee until that event arrives.
     */
    private var callSide = One2One.CallSide.CALLEE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewManager gets the same lifecycle callbacks as the fragment, here and in
        // onSaveInstanceState, onLowMemory and onDestroy.
        viewManager.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.call, container, false)
        // A background colour from setting, when present, overrides the layout's own.
        setting.backgroundColor?.let {
            v?.setBackgroundColor(it)
        }
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reachability must be set up here, before loadConfig and initByUsingNetwork query it.
        Reachability.init(context!!)

        // loadConfig runs on a background dispatcher and initViews runs back on the main thread
        // after it succeeds, unless the view was destroyed meanwhile. Load failures are reported
        // through ShowError, shown while loading, and start no call. The main thread is reached
        // through a plain Handler, and yield() goes on only after the loaders' ShowError posts,
        // queued there before the load returned.
        val loadErrors = object {
            // A separate subscriber is needed because the fragment itself is not on the bus before
            // its first startCall; this one only forwards ShowError to the fragment's handler.
            @Subscribe fun on(e: ShowError) = this@CallFragment.on(e)
        }
        FaceHubBus.register(loadErrors)
        GlobalScope.launch(Handler(Looper.getMainLooper()).asCoroutineDispatcher()) {
            val loaded = async(Dispatchers.Default) {
                loadConfig()
            }.await()
            yield()
            FaceHubBus.unregister(loadErrors)
            if (loaded && view != null) initViews()
        }
    }

    /**
     * Returns true only when the network is reachable and all four loaders finish without
     * throwing. They run in order, each filling config and setting; an exception from any loader
     * skips the rest and is reported as a generic ShowError, and false is returned.
     */
    private fun loadConfig(): Boolean {
        if (Reachability.current() == Reachability.NetworkState.NotReachable) {
            FaceHubBus.post(ShowError("Network is not available."))
            return false
        }

        try {
            for (l in arrayOf<ParamsLoader>(
                TicketLoader(),
                AxolLoader(),
                DestinationLoader(),
                CompanyConfigLoader()
            )
            ) {
                l.load(config, setting)
            }
            return true
        } catch (e: Exception) {
            FaceHubBus.post(ShowError("Failed calling."))
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        // Before the first startCall, registration is left to startCall. The registered flag keeps
        // bus register and unregister calls paired across resume and pause.
        if (initialized && !registered) {
            FaceHubBus.register(this)
            viewManager.registerBus()
            registered = true
        }
        // The pending call-dialog request is consumed once: the flag is cleared before
        // serviceManager.onCall, so a later resume does not repeat it.
        if (setting._showCallDialog) {
            setting._showCallDialog = false
            serviceManager.onCall()
        }
    }

    /**
     * Posts Pause and lets the screen turn off again. After the first startCall it also leaves the
     * bus until the next onResume.
     */
    override fun onPause() {
        viewManager.onPause()
        FaceHubBus.post(Pause())
        activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (initialized && registered) {
            viewManager.unregisterBus()
            FaceHubBus.unregister(this)
            registered = false
        }
        super.onPause()
    }

    override fun onDestroy() {
        setting.dispose()
        viewManager.onDestroy()
        super.onDestroy()
    }

    /**
     * Ends any running call when the view goes away; the Termination handler returns at once if
     * the call has already ended.
     */
    override fun onDestroyView() {
        on(Termination())
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewManager.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        viewManager.onLowMemory()
    }

    /**
     * Builds the views into the R.id.root frame, then requests permissions; only granted() goes on
     * to startCall. rejected() attaches a callback that opens this app's system settings page
     * after OK, while notGranted() shows the message alone; both dialogs end the call through
     * ShowError.
     */
    private fun initViews() {
        viewManager.init(config, setting, view!!.findViewById<FrameLayout>(R.id.root)!!)
        val appLabel = context!!.applicationInfo.loadLabel(this.context!!.packageManager)
        FaceHubPermissions.Builder(activity!!)
            .on(object : com.syrorix.framework.FaceHubPermissions.Listener {
                override fun granted() {
                    startCall()
                }

                override fun rejected() {
                    on(ShowError("${appLabel}の利用にはカメラ、マイク、ストレージの許可が必要です。\n設定画面より許可してください。", {
                        val intent =
                            android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        // NEW_TASK opens the settings screen as a task of its own.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.data = android.net.Uri.fromParts("package", context!!.packageName, null)
                        this@CallFragment.startActivity(intent)
                    }))
                }

                override fun notGranted() {
                    on(ShowError("${appLabel}の利用にはカメラ、マイク、ストレージの許可が必要です。すべて許可を選択してください。"))
                }
            })
            .request(this)
    }

    /**
     * Runs on the worker thread started by startCall. It sets up translation against the service
     * server and the call session, then watches the network: a change to Wi-Fi or mobile data
     * forces a reconnect, while losing the network triggers nothing here.
     */
    private fun initByUsingNetwork() {
        if (Reachability.current() == Reachability.NetworkState.NotReachable) {
            FaceHubBus.post(ShowError("Network is not available."))
            return
        }

        termination = false

        Translator.init(setting.serviceServer.uri())
        serviceManager.init(config, setting, context!!, viewManager)

        Reachability.watch { _, newState ->
            if (newState == Reachability.NetworkState.ReachableViaWiFi) {
                forceReconnect()
            }
            if (newState == Reachability.NetworkState.ReachableViaWWAN) {
                forceReconnect()
            }
        }
    }

    /**
     * Cleans the sockets, then releases the service, then posts Termination and a reconnect
     * snackbar; each step runs in the callback of the one before.
     */
    fun forceReconnect() {
        val socketCleaner = SocketCleaner(
            config,
            setting.serviceServer
        )
        socketCleaner.cleanup {
            serviceManager.release {
                FaceHubBus.post(Termination())
                FaceHubBus.post(ShowAlert.snackbar("再接続中です"))
            }
        }
    }

    /**
     * Registers on the bus only on the very first call; later calls, such as from Reconnect, leave
     * that to onResume and onPause. It then resets termination and rebuilds the layout, and stops
     * with an error when config is invalid.
     */
    fun startCall() {
        if (!initialized) {
            FaceHubBus.register(this)
            viewManager.registerBus()
            registered = true
        }
        initialized = true
        termination = false
        viewManager.initLayout(config, setting, view!!.findViewById<FrameLayout>(R.id.root)!!)

        if (!config.isValid) {
            FaceHubBus.post(ShowError("URLが正しくないようです。URLを確認して再度お試しください。"))
            return
        }

        // init connection
        thread {
            initByUsingNetwork()
        }

        // If a Termination has already arrived, the fragment is closed instead of resumed.
        if (termination) {
            FaceHubBus.post(CloseFragment())
            return
        }
        // Resume is posted and the screen is kept on during the call; onPause clears that flag.
        FaceHubBus.post(Resume())
        activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        viewManager.onResume()
    }

    /**
     * CloseFragment is posted only from the service's release callback.
     */
    fun release() {
        serviceManager.release {
            FaceHubBus.post(CloseFragment())
        }
    }

    private fun hideKeyboard() {
        // The keyboard is hidden only when a view has focus, since its window token is needed.
        if (activity!!.currentFocus != null) {
            val inputManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(
                activity!!.currentFocus!!.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }

    @Subscribe
    fun on(e: Termination) {
        // Timers, traffic, sound, the network watch and the views are stopped on the calling
        // thread; the service shutdown then runs on a worker thread, so the caller is not blocked.
        if (termination) return
        timer?.cancel()
        timer = null
        slowNetworkWatchTimer?.cancel()
        slowNetworkWatchTimer = null

        AndroidTraffic.dispose()
        Sound.stop()
        termination = true

        Reachability.unwatch()
        viewManager.dispose()

        thread {
            Log.d("FINISH_DBG", "endCall")
            // An error ends the call and releases without waiting for endCall. Otherwise, with no
            // finished page, release waits for endCall. With a finished page, a finish event
            // releases and shows the finish view, and any other event ends the call and posts
            // Reconnect, which restarts through startCall.
            when {
                e.error -> {
                    serviceManager.endCall(e.received) {}
                    release()
                }
                !setting.showCallFinishedPage -> {
                    serviceManager.endCall(e.received) {
                        release()
                    }
                }
                else -> {
                    if (e.finish) {
                        serviceManager.release {
                            // When the fragment is no longer attached, activity is null and the
                            // finish view is skipped.
                            this.activity?.runOnUiThread {
                                viewManager.showFinishView(view!!.findViewById<FrameLayout>(R.id.root)!!)
                            }
                        }
                    }
                    else {
                        serviceManager.endCall(e.received) {
                            FaceHubBus.post(Reconnect())
                        }
                    }
                }
            }
        }
    }

    @Subscribe
    fun on(e: Reconnect) {
        Log.d("FINISH_DBG", "RECONNECT")
        startCall()
    }

    @Subscribe
    fun on(e: DecidedCallSide) {
        this.callSide = e.callSide
    }

    @Subscribe
    fun on(e: ChangeScreen) {
        hideKeyboard()
        viewManager.changeScreen(e, activity, this)
    }

    @Subscribe
    fun on(e: ShowError) {
        // Only one error dialog shows at a time, and none once termination is set. OK clears the
        // guard, ends the call as an error, then runs the event's callback.
        if (showedError) return
        if (termination) return
        showedError = true

        AlertDialog.Builder(activity)
            .setMessage(e.message)
            .setPositiveButton("OK") { _, _ ->
                showedError = false
                this.on(Termination.error())
                e.callback?.invoke()
            }
            .show()
    }

    @Subscribe
    fun on(e: StartActivityForResult) {
        e.start(activity!!)
    }

    @Subscribe
    fun on(e: ShowPreview) {
        viewManager.showPreview(
            e,
            view!!.findViewById<FrameLayout>(R.id.root)!!
        )
    }

    @Subscribe
    fun on(e: ShowAlert) {
        // Snackbars are handed to viewManager to show; other alerts open a plain dialog with an OK
        // button that does nothing else.
        if (e.snackbar) {
            val snackbar = Snackbar(context)
            snackbar.setMessage(e.message)
            viewManager.pushSnackbar(snackbar)
        } else {
            AlertDialog.Builder(activity)
                .setMessage(e.message)
                .setPositiveButton("OK", null)
                .show()
        }
    }

    /**
     * Writes the data into a folder named by setting.scFolder under external storage, creating it
     * when needed. For example, scFolder shots with an empty fileName and ext png gives
     * shots-yyyyMMdd_kkmmss.png, filled with the current time. The file is then scanned into the
     * media store and passed to the callback. On failure only the message is logged, and the
     * callback is not run.
     */
    @Subscribe
    fun on(e: StoreFile) {
        try {
            val dir = File(Environment.getExternalStorageDirectory(), setting.scFolder)
            dir.mkdirs()

            var filename = e.fileName
            if (filename == "") {
                filename = "${setting.scFolder}-${DateFormat.format("yyyyMMdd_kkmmss", Date())}"
            }
            if (e.ext != "") {
                filename += ".${e.ext}"
            }

            val file = File(dir, filename)
            FileOutputStream(file).use {
                it.write(e.data)
            }
            MediaScannerConnection.scanFile(activity, arrayOf(file.absolutePath), arrayOf(e.mime), null)
            e.callback?.invoke(file)
        } catch (e: Exception) {
            e.message?.let { Utils.debug(it) }
        }
    }

    @Subscribe
    fun on(e: ChangeVisibleVideoView) {
        viewManager.changeVisibleVideoView(e)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Configuration changes are rebroadcast as RotateScreen for other subscribers.
        FaceHubBus.post(RotateScreen(newConfig))
    }

    @Subscribe
    fun on(e: ShowDialog) {
        e.show(activity!!)
    }

    @Subscribe
    fun on(e: StartTimer) {
        timer = e.createTimer()
    }

    @Subscribe
    fun on(e: DoneConnection) {
        val timer = Timer()
        val delay: Long = 10000
        val task = object : TimerTask() {

            override fun run() {
                // Skips the check once the fragment is detached. The toast must be shown on the UI
                // thread, with the activity of the post: the fragment may be detached by then.
                activity?.let {
                    it.runOnUiThread {
                        // The rule is read with the activity context, and a toast shows only when
                        // it reports true.
                        val slowNetworkRule = AndroidTraffic.getSlowNetworkRule(it)
                        Log.w("SlowNetworkRule", slowNetworkRule.toString())
                        if (slowNetworkRule.isTrue()) {
                            Toast.makeText(it, "通信状態がよくありません。", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        // The first check runs immediately, then every 10000 ms (10 s) at a fixed rate. The timer
        // is kept, so Termination can cancel it with its thread.
        timer.scheduleAtFixedRate(task, Date(), delay)
        slowNetworkWatchTimer = timer
    }

    @Subscribe
    fun on(e: PlaySound) {
        // PlaySound.STOP stops playback; otherwise loop chooses between repeated and one-shot
        // play.
        if (e.file == PlaySound.STOP) {
            Sound.stop()
        } else {
            if (e.loop) {
                Sound.play(context!!, e.file)
            } else {
                Sound.playOneshot(context!!, e.file)
            }
        }
    }

    @Subscribe
    fun on(e: ShowAcceptView) {
        viewManager.showAcceptView(e)
    }

    @Subscribe
    fun on(e: HideAcceptView) {
        viewManager.hideAcceptView(e)
    }

    @TargetApi(23)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the results on to FaceHubPermissions, which made the request in initViews.
        FaceHubPermissions.onRequestPermissionsResult(activity!!, requestCode, permissions, grantResults)
    }

    @Subscribe
    fun on(e: SwitchCamera) {
        serviceManager.switchCamera(e)
    }

    @Subscribe
    fun on(e: UpdateConfiguration) {
        viewManager.updateConfiguration(config)
    }

    @Subscribe
    fun on(e: ChangeRotateLock) {
        // TOGGLE flips the stored state, while LOCK and UNLOCK set it. Locked pins the current
        // orientation, unlocked hands the choice back to the system, and the button is updated
        // either way.
        rotateLocked = when (e) {
            ChangeRotateLock.TOGGLE -> !rotateLocked
            ChangeRotateLock.LOCK -> true
            ChangeRotateLock.UNLOCK -> false
        }

        if (rotateLocked) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        viewManager.changeRotateButton(rotateLocked)

    }

    @Subscribe
    fun on(e: ToggleGrid) {
        // Status works as in ChangeRotateLock. A grid missing from the event is filled in on the
        // event from the company config's default before it goes to viewManager.
        gridShowed = when(e.status) {
            ToggleGrid.Status.TOGGLE -> !gridShowed
            ToggleGrid.Status.SHOW -> true
            ToggleGrid.Status.HIDE -> false
        }
        if (e.grid == null) e.grid = config.companyConfig.gridLines.getDefault()
        viewManager.changeGrid(gridShowed, e.grid!!)
    }
}
