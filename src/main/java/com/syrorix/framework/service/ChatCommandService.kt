/*
 * Turns chat messages of the form "/command args" into socket events. send matches a lowercase
 * command word at the start of the text, trims the remainder and runs the matching entry in
 * commands. Text without a leading slash, or with an unknown command, emits nothing.
 */
package com.syrorix.framework.service

import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.model.ChatMessage
import com.syrorix.framework.socket.SocketIO

import org.json.JSONObject

class ChatCommandService(val socket: SocketIO, val config: FaceHubConfig) {
    private val commands: HashMap<String, (String) -> Unit> = hashMapOf(
        "play" to { args ->
            if (config.callType.isRoom()) {
                socket.emit("room:videoPlay", JSONObject().apply {
                    put("_prefix", "room:")
                    put("_id", "videoPlay")
                    val list = args.split(" ")
                    put("_uri", list[0])
                    if (list.size > 1) {
                        put("_name", list[1])
                    }
                    if (list.size > 2) {
                        put("_isVoiceMuted", list[2] == "off")
                    }
                    put("_from", config.name)
                    put("_to", config.peer)
                })
            } else {
                socket.emit("video:play", JSONObject().apply {
                    put("_prefix", "video:")
                    put("_id", "play")
                    put("_uri", args)
                    put("_from", config.name)
                    put("_to", config.peer)
                })
            }
        },
        "stop" to { args ->
            socket.emit("video:stop", JSONObject().apply {
                put("_prefix", "video:")
                put("_id", "stop")
                put("_from", config.name)
                put("_to", config.peer)
            })
        }
    )

    fun send(chatMessage: ChatMessage) {
        // Uppercase letters in the command word, such as "/Play", do not match. "." stops at a
        // line break, so args end at the first newline. "/play" alone yields empty args, which
        // gives an empty _uri.
        val result = Regex("""^/([a-z]+) *(.*)""").find(chatMessage.text)
        if (result != null) {
            val (command, args) = result.destructured
            val trimedArgs = args.trim()
            commands[command]?.invoke(trimedArgs)
        }
    }
}
