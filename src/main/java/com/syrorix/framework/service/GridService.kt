/*
 * Turns each incoming "message:gridLine" payload into a ToggleGrid event on FaceHubBus. "_isShown"
 * chooses SHOW or HIDE, and an optional "_lines" object supplies the column and row counts.
 */
package com.syrorix.framework.service

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.config.CompanyConfig
import com.syrorix.framework.event.ToggleGrid
import com.syrorix.framework.socket.SocketIO
import org.json.JSONObject

class GridService(val socket: SocketIO) {

    fun bind() {
        socket.on("message:gridLine") { args -> onGridLine(args[0] as JSONObject) }
    }

    private fun onGridLine(data: JSONObject) {
        // optBoolean gives false when "_isShown" is missing, so such a payload hides the grid.
        val isGrid = data.optBoolean("_isShown")
        val jsonLine = data.optJSONObject("_lines")

        ToggleGrid().apply {
            status = if (isGrid) ToggleGrid.Status.SHOW else ToggleGrid.Status.HIDE
            // Without "_lines", grid keeps ToggleGrid's default. A missing column or row reads as
            // 0 through optInt.
            if (jsonLine != null) {
                grid = CompanyConfig.GridLine(
                        jsonLine.optInt("column"),
                        jsonLine.optInt("row"))
            }

            FaceHubBus.post(this)
        }
    }
}
