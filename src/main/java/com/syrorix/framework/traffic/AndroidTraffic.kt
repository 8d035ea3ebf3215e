/*
 * Keeps one shared reader and tracker in the companion, created on first use. Each
 * getSlowNetworkRule call passes the current time to the tracker and wraps its latest rate in a
 * SlowNetworkRule.
 */
package com.syrorix.framework.traffic

import android.content.Context
import android.net.TrafficStats
import java.util.Date

class AndroidTraffic {

  class TrafficReaderImpl : TrafficReader {

    private var last = 0L

    override fun read(): Long {
      val current = TrafficStats.getTotalRxBytes()
      // The first read only records a baseline and returns 0; later reads return bytes received
      // since the previous read.
      if (last == 0L) {
        last = current
        return 0L
      }
      val bytesReceived = current - last
      last = current
      return bytesReceived
    }
  }

  companion object {
    private var reader: TrafficReader? = null
    private var tracker: TrafficTracker? = null

    fun getSlowNetworkRule(context: Context): SlowNetworkRule {
      if (reader == null) {
        reader = TrafficReaderImpl()
      }

      if (tracker == null) {
        tracker = TrafficTracker(reader ?: throw NullPointerException())
      }

      tracker?.update(Date().time)
      return SlowNetworkRule(tracker?.trackLatest() ?: throw NullPointerException())
    }

    fun dispose() {
      // After dispose, the next call starts over with a new baseline and no rate.
      tracker = null
      reader = null
    }
  }
}
