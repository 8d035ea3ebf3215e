/*
 * Declares the contract for a video call service: binding, starting a call, ending it through
 * callbacks, registering a session with the network state, and reading call status, local media,
 * remote media and a path string.
 */
package com.syrorix.framework.service.video

import com.syrorix.framework.util.Reachability
import com.syrorix.framework.webrtc.CallStatus
import com.syrorix.framework.webrtc.LocalMedia
import com.syrorix.framework.webrtc.RemoteMedia

interface IVideoService {

    //시작
    fun bind()

    fun onCall()

    fun dismiss( cb : () -> Unit)

    fun disconnect( done : () -> Unit )

    fun registerSession( networkState : Reachability.NetworkState , connected : Boolean )

    //현재 통화 상태값
    fun callStatus() : CallStatus

    fun currentLocalMedia() : LocalMedia

    fun currentRemoteMedias() : List<RemoteMedia>

    fun ioPath() : String

}
