/*
 * Flags the network as slow when received bytes per second are above zero but below 12,500; zero
 * counts as not slow.
 */
package com.syrorix.framework.traffic

class SlowNetworkRule(val rxBytesPerSecond: Double) {

    private val MIN_RX_BYTES_PER_SECOND = 12_500.0

    fun isTrue(): Boolean {
        if (rxBytesPerSecond == 0.0) {
            return false
        }
        return rxBytesPerSecond < MIN_RX_BYTES_PER_SECOND
    }

    override fun toString(): String {
        return "SlowNetworkRule(rxBytesPerSecond:${rxBytesPerSecond} < ${MIN_RX_BYTES_PER_SECOND})"
    }
}
