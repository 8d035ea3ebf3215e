/*
 * Three capture states: START, ACTIVE and INACTIVE.
 */
package com.syrorix.framework.event

enum class ChangeScreenCaptureState {
    START,
    ACTIVE,
    INACTIVE
}
