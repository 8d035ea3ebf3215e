/*
 * Reports the active network as unreachable, Wi-Fi or other, and can poll it once a second on a
 * timer thread, calling back with the old and new state when it changes. init() must run first,
 * because current() reads the connectivity manager it sets.
 */
package com.syrorix.framework.util

import android.content.Context
import android.net.ConnectivityManager
import java.util.Timer
import java.util.TimerTask

object Reachability {
	enum class NetworkState {
		NotReachable,
		ReachableViaWiFi,
		ReachableViaWWAN
	}

	private lateinit var connectivityManager: ConnectivityManager
	var timer: Timer? = null
	var lastState: NetworkState? = null

	fun init(context: Context) {
		connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
	}

	fun current(): NetworkState {
		val networkInfo = connectivityManager.activeNetworkInfo
		return if (networkInfo == null || !networkInfo.isConnected)
			NetworkState.NotReachable
		else if (networkInfo.type != ConnectivityManager.TYPE_WIFI)
			NetworkState.ReachableViaWWAN
		else
			NetworkState.ReachableViaWiFi
	}

	fun watch(changed: (NetworkState, NetworkState) -> Unit) {
		timer = Timer()
		timer?.schedule(object : TimerTask() {
			override fun run() {
				// The first tick only records a baseline, so the callback never fires for the
				// starting state.
				if (lastState == null) {
					lastState = current()
				} else {
					val current = current()
					if (lastState != current) {
						changed(lastState!!, current)
					}
					lastState = current
				}
			}
		}, 0, 1000)
	}

	fun unwatch() {
		timer?.cancel()
		timer = null
	}
}
