/*
 * Data-class event carrying one integer index for the remote to disconnect.
 */
package com.syrorix.framework.event

data class DisconnectRemote(
    val index: Int
)
