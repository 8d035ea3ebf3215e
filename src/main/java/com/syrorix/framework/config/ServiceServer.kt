/*
 * Holds the service server settings and derives from them the web base URL, the host URI and the
 * WebRTC ICE server list; being Serializable, it can be handed on as one value. DestinationLoader
 * writes host, so uri() reflects the host it picked.
 */
package com.syrorix.framework.config

import android.os.Build

import com.syrorix.framework.util.Utils

import java.io.Serializable
import java.net.URI

import org.webrtc.PeerConnection

class ServiceServer : Serializable {
    var secure: Boolean = false
    var host: String = ""
    var stunServers: ArrayList<String> = ArrayList()
    var turnServers: ArrayList<TurnServer> = ArrayList()
    var subDomain: String = ""

    /**
     * Devices below Lollipop always get http, even when secure is true.
     */
    fun protocol(): String {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            "http"
        } else if (secure) {
            "https"
        } else {
            "http"
        }
    }

    fun uri(): URI = URI("${protocol()}://$host")

    /**
     * STUN entries come first, then TURN entries with their credentials; an empty list is still
     * returned after the warning.
     */
    fun ices(): List<PeerConnection.IceServer> {
        val stunIces = stunServers.map { stunServer ->
            PeerConnection.IceServer.builder(stunServer).createIceServer()
        }
        val turnIces = turnServers.map { turnServer ->
            PeerConnection.IceServer.builder(turnServer.url).setUsername(turnServer.username).setPassword(turnServer.password).createIceServer()
        }
        val list = ArrayList<PeerConnection.IceServer>()
        list.addAll(stunIces)
        list.addAll(turnIces)
        return list.also {
            if (it.isEmpty()) Utils.warn("STUN/TURN server not found")
        }
    }

    data class TurnServer(
        val url: String,
        val username: String,
        val password: String
    ) : Serializable

    fun baseURL(): String {
        return "${protocol()}://${if (subDomain == "") "trial".apply { subDomain = this } else subDomain}.videochat.example"
    }
}
