/*
 * Three lock commands: lock, unlock, or flip the current state.
 */
package com.syrorix.framework.event

enum class ChangeRotateLock {
    LOCK, UNLOCK, TOGGLE
}
