/*
 * Turns the reader's byte delta into bytes per second between update calls. The first update only
 * records the time, so the rate stays 0.0 until the second update.
 */
package com.syrorix.framework.traffic

class TrafficTracker(private val reader: TrafficReader) {

  private var lastTime = 0L
  private var latest = 0.0

  fun trackLatest() = latest

  fun update(epoch: Long) {
    if (lastTime == 0L) {
      lastTime = epoch
      return
    }
    // Example: updates 5,000 ms apart with 50,000 bytes read give 10,000 bytes per second.
    val sec = (epoch - lastTime).toDouble() / 1000.0
    latest = reader.read() / sec
    lastTime = epoch
  }
}
