/*
 * Relays chat between this client and its peer over the socket. bind registers handlers for
 * incoming text ("ch:text"), file ("file:send") and deletion ("cd:chatdel") payloads. Each handler
 * turns its JSON into a ChatMessage or a DeleteChatMessage and posts it on FaceHubBus. send,
 * sendFile and removeMessage build the matching JSON, addressed to config.peer, and emit it under
 * the same event names. bind has to run before incoming events can reach the bus.
 */
package com.syrorix.framework.service

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.event.DeleteChatMessage
import com.syrorix.framework.event.ReceiveMessage
import com.syrorix.framework.model.ChatMessage
import com.syrorix.framework.socket.SocketIO
import org.json.JSONObject

data class ChatService(val socket: SocketIO, val config: FaceHubConfig) {

    /**
     * Built from the same socket and config as this service. Only send uses it.
     */
    private val commandService: ChatCommandService = ChatCommandService(socket, config)

    fun bind() {
        socket.on("ch:text") { args ->
            val json = args[0] as JSONObject
            // optString returns "" for a missing key, so absent fields reach the factory as empty
            // strings, not null.
            val base64Icon = json.optString("_icon")
            val message = json.optString("_message")
            val textId = json.optString("_chatTextId")
            val chatMessage = ChatMessage.Factory.createOtherUserMessage(base64Icon, message, textId)

            FaceHubBus.post(ReceiveMessage(chatMessage))
        }

        socket.on("file:send") { args ->
            val json = args[0] as JSONObject
            val base64Icon = json.optString("_icon")
            val fileName = json.optString("_filename")
            val fileData = json.optString("_binary")
            val textId = json.optString("_chatTextId")
            val fileType = json.optString("_filetype")

            val chatMessage = ChatMessage.Factory.createWithFile(
                    fileName,
                    fileType,
                    fileData,
                    base64Icon,
                    textId)

            FaceHubBus.post(ReceiveMessage(chatMessage))
        }

        socket.on("cd:chatdel") { args ->
            val json = args[0] as JSONObject
            val textId = json.optString("_chatTextId")
            // Only the text id is forwarded. The bus listener has to find the message, since this
            // class keeps no list of messages.
            FaceHubBus.post(DeleteChatMessage.other(textId))
        }
    }

    /**
     * The "_prefix" and "_id" values join to the event name, here "ch:" + "text" = "ch:text".
     * logOnly is copied as-is into "_isLogOnly".
     */
    fun send(chatMessage: ChatMessage, logOnly: Boolean = false) {
        val json = JSONObject().apply {
            put("_prefix", "ch:")
            put("_id", "text")
            put("_isLogged", true)
            put("_message", chatMessage.text)
            put("_icon", chatMessage.getBase64Icon())
            put("_chatTextId", chatMessage.generateTextId(config.name))
            put("_to", config.peer)
            put("_isLogOnly", logOnly)
        }

        // Called with the ChatMessage itself, before the socket emit.
        commandService.send(chatMessage)
        socket.emit("ch:text", json)
    }

    fun sendFile(chatMessage: ChatMessage) {
        val json = JSONObject().apply {
            put("_prefix", "file:")
            put("_id", "send")
            put("_isLogged", true)
            put("_icon", chatMessage.getBase64Icon())
            put("_filename", chatMessage.fileName)
            // fileData goes out as its string form, and the "file:send" handler reads it back with
            // optString("_binary").
            put("_binary", chatMessage.fileData.toString())
            put("_filetype", chatMessage.fileMimeType)
            put("_chatTextId", chatMessage.generateTextId(config.name))
            put("_from", config.name)
            put("_to", config.peer)
        }

        socket.emit("file:send", json)
    }

    fun removeMessage(chatMessage: ChatMessage) {
        val json = JSONObject().apply {
            put("_prefix", "cd:")
            put("_id", "chatdel")
            put("_isLogged", true)
            put("_from", config.name)
            put("_to", config.peer)
            // Uses the id already stored on the message rather than generateTextId. The message
            // must therefore already carry the id its peer knows, either from send or from an
            // incoming "_chatTextId".
            put("_chatTextId", chatMessage.textId)
        }

        socket.emit("cd:chatdel", json)
    }
}
