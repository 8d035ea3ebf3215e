/*
 * Event bundling a ProxyRenderer, a WebRTC scaling type and a DoneSwitchCamera value for local
 * video.
 */
package com.syrorix.framework.event

import com.syrorix.framework.webrtc.ProxyRenderer
import org.webrtc.RendererCommon

data class ConnectToLocalVideoTrack(
    val renderer: ProxyRenderer,
    val scalingType: RendererCommon.ScalingType,
    val type: DoneSwitchCamera
)
