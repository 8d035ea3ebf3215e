/*
 * Event payload carrying whether local video and audio are enabled.
 */
package com.syrorix.framework.event

data class UpdateLocalMediaStatus(val videoStatus: Boolean, val audioStatus: Boolean)
