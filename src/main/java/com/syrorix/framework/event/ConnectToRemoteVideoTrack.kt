/*
 * Event giving a ProxyRenderer and scaling type for remote video at an index, default 0.
 */
package com.syrorix.framework.event

import com.syrorix.framework.webrtc.ProxyRenderer
import org.webrtc.RendererCommon

class ConnectToRemoteVideoTrack(
    val renderer: ProxyRenderer,
    val scalingType: RendererCommon.ScalingType,
    val index: Int = 0
)
