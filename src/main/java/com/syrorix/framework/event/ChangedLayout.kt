/*
 * Event holding a private index: local() builds it with 0 and remote() with 1, while isLocal and
 * isRemote compare against those two values.
 */
package com.syrorix.framework.event

class ChangedLayout(
    private val bigIndex: Int
) {
    fun isLocal(): Boolean =  bigIndex == O2O_LOCAL
    fun isRemote(): Boolean =  bigIndex == O2O_REMOTE

    companion object {
        private var O2O_LOCAL = 0
        private var O2O_REMOTE = 1

        fun local() = ChangedLayout(O2O_LOCAL)
        fun remote() = ChangedLayout(O2O_REMOTE)
    }

}
