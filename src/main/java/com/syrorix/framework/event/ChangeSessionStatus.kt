/*
 * Wraps an int status, with named instances for 1 and 0.
 */
package com.syrorix.framework.event

data class ChangeSessionStatus(val status: Int) {

    companion object {
        val DISCOVERED = ChangeSessionStatus(1)
        val NOT_FOUND = ChangeSessionStatus(0)
    }
}
