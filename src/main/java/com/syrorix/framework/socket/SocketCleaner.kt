/*
 * Builds the room or server-to-server socket endpoint from the call type and socket id, then sends
 * an HTTP DELETE on a new thread, ignoring its result.
 */
package com.syrorix.framework.socket

import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.config.ServiceServer
import com.syrorix.framework.util.HttpClient
import java.net.URL
import kotlin.concurrent.thread

// サーバー上のソケット情報を DELETE で削除する
class SocketCleaner(val config: FaceHubConfig, val serviceServer: ServiceServer) {
  fun cleanup(done: () -> Unit) {
    val path = if (config.callType.isRoom()) "/api/v1/sockets/room/${config.socketId}" else "/api/v1/sockets/s2s/${config.socketId}"
    val url = serviceServer.baseURL() + path

    thread {
      // ignore result
      HttpClient.delete(URL(url))
      // done runs on the worker thread, not the caller's, so the callback must switch threads
      // itself if it touches UI.
      done()
    }
  }
}
