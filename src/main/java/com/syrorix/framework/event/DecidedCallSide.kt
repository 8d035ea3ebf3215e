/*
 * Data-class event carrying a single One2One.CallSide value.
 */
package com.syrorix.framework.event

import com.syrorix.framework.service.video.o2o.One2One

data class DecidedCallSide(
    val callSide: One2One.CallSide
)
