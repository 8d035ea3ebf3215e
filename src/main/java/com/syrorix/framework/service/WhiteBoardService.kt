/*
 * Links whiteboard drawing on the socket to the app's FaceHubBus. Listeners that bind registers
 * turn incoming "wb:" and "google:" messages into ReceiveDrawPath, ReceiveClear and
 * WhiteBoardBackground events. The send, sendBuffer, clear and background methods build JSON with
 * "_prefix" and "_id" and emit it. The overloads that take a board send DEFAULT to the private
 * "wb:" versions and any other board to "google:" messages that carry board.id in "_name". No
 * incoming event reaches the bus until bind has run.
 */
package com.syrorix.framework.service

import android.graphics.BitmapFactory

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.event.ReceiveClear
import com.syrorix.framework.event.ReceiveDrawPath
import com.syrorix.framework.event.WhiteBoardBackground
import com.syrorix.framework.ext.hasValue
import com.syrorix.framework.model.DrawPath
import com.syrorix.framework.model.WhiteBoardType
import com.syrorix.framework.socket.SocketIO
import com.syrorix.framework.util.Utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no state of its own; config only decides which palette makePathPath-created paths get,
 * through makeDrawPath.
 */
open class WhiteBoardService(val socket: SocketIO, val config: FaceHubConfig) {

    open fun bind() {
        socket.on("wb:draw") {
            // The first socket argument is cast to JSONObject, so a payload of any other type
            // throws here.
            val json = it[0] as JSONObject
            FaceHubBus.post(ReceiveDrawPath(DrawPath.fromJson(json)))
        }

        socket.on("wb:clear") {
            FaceHubBus.post(ReceiveClear())
        }

        socket.on("wb:background") {args ->
            val binary = (args[0] as JSONObject)
                    .optJSONArray("_binary")

            // "_binary" holds one integer per byte; toByte keeps the low 8 bits, so 255 and -1
            // both become 0xFF.
            val buf = ByteArray(binary.length())
            for (i in 0 until binary.length()) {
                buf[i] = binary.getInt(i).toByte()
            }

            // BitmapFactory returns null for bytes it cannot decode, and that null is posted as
            // is.
            val bmpBackground = BitmapFactory.decodeByteArray(buf, 0, buf.size)

            FaceHubBus.post(WhiteBoardBackground(bmpBackground))
        }

        // Each entry of "_buffer" is posted as its own ReceiveDrawPath in array order, just as a
        // run of wb:draw messages would be.
        socket.on("wb:drawBuffer") {
            val buffer = (it[0] as JSONObject).optJSONArray("_buffer")
            (0 until buffer.length()).map { i ->
                buffer.optJSONObject(i)
            }.forEach {
                val path = DrawPath.fromJson(it)
                FaceHubBus.post(ReceiveDrawPath(path))
            }
        }

        // The google-map board listeners are registered in the same call, so one bind covers both
        // message families.
        bindGoogleMapWhiteBoardEvent()
    }


    /**
     * Agents get the company's agent palette and everyone else the user palette; the path is
     * otherwise left at its defaults.
     */
    fun makeDrawPath(): DrawPath = DrawPath().also {
        if (config.isAgent) {
            it.setPalette(config.companyConfig.agentPalette)
        } else {
            it.setPalette(config.companyConfig.userPalette)
        }
    }


    /**
     * Adds the routing fields to the path's own JSON, which is what DrawPath.fromJson reads back
     * on the receiving side.
     */
    private fun send(path: DrawPath) {
        val json = path.toJson()
        json.put("_prefix", "wb:")
        json.put("_id", "draw")

        socket.emit("wb:draw", json)
    }


    fun clear() {
        val json = JSONObject().apply {
            put("_prefix", "wb:")
            put("_id", "clear")
        }

        socket.emit("wb:clear", json)
    }


    /**
     * Posts the decoded bitmap locally as well as emitting it, so this device's listeners get the
     * same WhiteBoardBackground event that remote ones get through wb:background.
     */
    fun background(data: ByteArray) {
        val json = JSONObject().apply {
            put("_prefix", "wb:")
            put("_id", "background")
            put("_binary", JSONArray(data))
        }
        socket.emit("wb:background", json)

        val bmpBackground = BitmapFactory.decodeByteArray(data, 0, data.size)
        FaceHubBus.post(WhiteBoardBackground(bmpBackground))
    }


    /**
     * Sends many paths in one message, and tags each entry as a wb:draw.
     */
    private fun sendBuffer(drawPathList: ArrayList<DrawPath>) {
        val buffer = JSONArray(drawPathList.map {
            it.toJson().apply {
                put("_prefix", "wb:")
                put("_id", "draw")
            }
        })

        val json = JSONObject().apply {
            put("_prefix", "wb:")
            put("_id", "drawBuffer")
            put("_buffer", buffer)
        }
        socket.emit("wb:drawBuffer", json)
    }

    // region googleMapWhiteBoard

    private fun bindGoogleMapWhiteBoardEvent() {

        socket.on("google:draw") {
            val json = it[0] as JSONObject
            val roomName = json.optString("_name")
            val ax = json.optDouble("_ax")
            val ay = json.optDouble("_ay")
            val bx = json.optDouble("_bx")
            val by = json.optDouble("_by")
            val cw = json.optDouble("_cw")
            val ch = json.optDouble("_ch")

            val colorString = json.optString("_c")
            val width = json.optInt("_lw")

            val path = DrawPath().apply {
                this.setColorString(colorString)
                this.lineWidth = width
            }

            // optDouble yields NaN for a missing key, and NaN > 0 is false, so an absent or
            // non-positive endpoint skips setLocation; with ax=12.5 and ay=0 only the b point is
            // applied.
            if (ax > 0 && ay > 0) {
                path.setLocation(ax, ay, cw, ch)
            }
            if (bx > 0 && by > 0) {
                path.setLocation(bx, by, cw, ch)
            }

            Utils.debug("GMAP DRAW:$roomName: $ax,$ay,$bx,$by,$cw,$ch")

            // A missing "_name" gives an empty string, which is what WhiteBoardType.from receives.
            val type = WhiteBoardType.from(roomName)
            FaceHubBus.post(ReceiveDrawPath(path, type))
        }

        socket.on("google:clear") {
            val json = it[0] as JSONObject
            val roomName = json.optString("_name")

            val type = WhiteBoardType.from(roomName)
            FaceHubBus.post(ReceiveClear(type))
        }

        socket.on("google:drawBuffer") {
            val json = it[0] as JSONObject
            val buffer = json.optJSONArray("_buffer")
            (0 until buffer.length()).forEach { i ->
                val item = buffer.optJSONObject(i)

                // the board name is taken from the enclosing buffer message
                val roomName = json.optString("_name")

                // Unlike google:draw, buffered entries are full toJson objects, so they are parsed
                // with fromJson and not field by field.
                val path = DrawPath.fromJson(item)

                val type = WhiteBoardType.from(roomName)
                FaceHubBus.post(ReceiveDrawPath(path, type))
            }
        }
    }

    /**
     * For boards other than DEFAULT, sends a flat message with color, width, this canvas size and
     * the endpoints, the same fields the google:draw listener reads back and passes to
     * setLocation.
     */
    fun send(path: DrawPath, board: WhiteBoardType) {
        if (board == WhiteBoardType.DEFAULT) {
            send(path)
        } else {
            val json = JSONObject().apply {
                put("_prefix", "google:")
                put("_id", "draw")
                put("_name", board.id)
                put("_c", path.colorString())
                put("_lw", path.lineWidth)
                put("_cw", DrawPath.Param.myCanvasSize.x)
                put("_ch", DrawPath.Param.myCanvasSize.y)
                // An endpoint without a value is left out, so the receiver's optDouble gives NaN
                // and skips that point.
                if (path.aLocation.hasValue()) {
                    put("_ax", path.aLocation.x)
                    put("_ay", path.aLocation.y)
                }
                if (path.bLocation.hasValue()) {
                    put("_bx", path.bLocation.x)
                    put("_by", path.bLocation.y)
                }
            }

            socket.emit("google:draw", json)
        }
    }

    /**
     * The buffer, each entry in it and the outer message all carry board.id, although the receiver
     * reads "_name" only from the outer message.
     */
    fun sendBuffer(drawPathList: ArrayList<DrawPath>, board: WhiteBoardType) {
        if (board == WhiteBoardType.DEFAULT) {
            sendBuffer(drawPathList)
        } else {

            val buffer = JSONArray(drawPathList.map {
                it.toJson().apply {
                    put("_prefix", "google:")
                    put("_id", "draw")
                    put("_name", board.id)
                }
            })

            val json = JSONObject().apply {
                put("_prefix", "google:")
                put("_id", "drawBuffer")
                put("_name", board.id)
                put("_buffer", buffer)
            }

            socket.emit("google:drawBuffer", json)
        }
    }


    /**
     * DEFAULT clears through wb:clear; other boards send google:clear with their id, which the
     * receiver turns back into a WhiteBoardType.
     */
    fun clear(board: WhiteBoardType) {
        if (board == WhiteBoardType.DEFAULT) {
            clear()
        } else {
            val json = JSONObject().apply {
                put("_prefix", "google:")
                put("_id", "clear")
                put("_name", board.id)
            }

            socket.emit("google:clear", json)
        }
    }

    // endregion


}
