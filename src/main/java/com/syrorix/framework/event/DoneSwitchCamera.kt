/*
 * Private constructor limits instances to the shared front (type 0) and rear (type 1).
 */
package com.syrorix.framework.event

class DoneSwitchCamera private constructor(val type: Int) {
    companion object {
        val front = DoneSwitchCamera(0)
        val rear = DoneSwitchCamera(1)
    }
}
