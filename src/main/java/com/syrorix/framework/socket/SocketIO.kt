/*
 * Wraps one socket.io Manager that connects to the service server over websocket only, and hands
 * out one Socket per namespace. All emits and listeners go to the namespace set by setCurrent,
 * which defaults to "/". Before sending, emit merges any extra fields that
 * setting.customParameters holds under the event's name into the outgoing object. The usual order
 * is connect, then socket or setCurrent, then on or emit; dispose removes listeners and
 * disconnects every cached socket.
 */
package com.syrorix.framework.socket

import android.util.Log
import com.syrorix.framework.FaceHub
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.util.Utils
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class SocketIO(val config: FaceHubConfig, val setting: FaceHubSetting) {
  /**
   * Cache of opened sockets keyed by namespace, filled lazily by socket() and emptied by dispose.
   */
  private val socketMap: HashMap<String, Socket>
  private var currentPath: String
  private val manager: Manager



  private fun toSmallJSON(data:Any):String{
    return ""
  }

  init {
    socketMap = HashMap()
    currentPath = "/"
    val options = IO.Options()
    // Only the websocket transport is offered, so there is no polling fallback.
    options.transports = arrayOf("websocket")
    options.query = "clientVersion=" + FaceHub.sdkVersion()
    if (config.callType.isRoom()) {
      // Room calls add skipDefault to the same query string sent with the connection.
      options.query += "&skipDefault=true"
    }
    manager = Manager(setting.serviceServer.uri(), options)
  }

  fun connect(callback:()->Unit) {
    // Each connect call adds further listeners, so calling it twice runs callback twice per open
    // event.
    manager.on(Manager.EVENT_OPEN) { callback() }
    manager.on(Manager.EVENT_CLOSE) { Log.d("FINISH_DBG","SocketIO Manager.EVENT_CLOSE") }
    manager.on(Manager.EVENT_ERROR) { Log.d("FINISH_DBG","SocketIO Manager.EVENT_ERROR") }
    manager.open()
  }

  fun socket(namespace: String): Socket {
    var socket = socketMap[namespace]
    if (socket == null) {
      socket = manager.socket(namespace)
      socketMap[namespace] = socket
      // A new socket is opened once when it is created; later lookups return the cached instance
      // as it is.
      socket.open()
    }
    return socket!!
  }

  fun current(): Socket {
    return socket(currentPath)
  }

  /**
   * Changing the path opens nothing; the socket is created on the next current() call.
   */
  fun setCurrent(path: String) {
    currentPath = path
  }

  fun emit(event: String, data: JSONObject) {
    // Extra fields are copied into data itself, overwriting keys of the same name, so the caller's
    // object is changed.
    if (setting.customParameters.has(event)) {
      val additional = setting.customParameters.optJSONObject(event)
      Utils.debug("EMIT: (ADD) : $event " + toSmallJSON(additional))

      val keys = additional.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        data.put(key, additional.opt(key))
      }
    }

    Utils.debug("EMIT: $event " + toSmallJSON(data))
    current().emit(event, data)
  }

  @Throws(JSONException::class)
  fun emit(event: String, data: JSONObject, ack: Ack) {
    if (setting.customParameters.has(event)) {
      val additional = setting.customParameters.optJSONObject(event)
      Utils.debug("EMIT: (ADD) : $event " + toSmallJSON(additional))

      val keys = additional.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        data.put(key, additional.opt(key))
      }
    }

    Utils.debug("EMIT: $event " + toSmallJSON(data))
    current().emit(event, data, ack)
  }

  fun on(event: String, fn: (Array<Any>)->Unit) {
    current().on(event) { args ->
      val data = args!![0]
      Utils.debug("ON: $event " + toSmallJSON(data))
      fn(args)
    }
  }

  fun dispose() {
    // Listeners are removed before disconnecting, so no handler fires for the disconnect.
    clear()

    val iterator = socketMap.values.iterator()
    while (iterator.hasNext()) {
      val socket = iterator.next()
      socket.disconnect()
    }
    socketMap.clear()

    // After this, socket() on the same instance creates and opens fresh sockets on this manager.
    manager.off()
  }

  fun clear() {
    for (socket in socketMap.values) {
      socket.off()
    }
  }

}
