/*
 * Looks up the configured ticket on the service and, when found, inflates its options object into
 * config; a missing or rejected ticket posts an error event and marks config invalid.
 */
package com.syrorix.framework.config.loader

import com.syrorix.framework.FaceHubBus
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.config.ConfigInflater
import com.syrorix.framework.config.ParamsLoader
import com.syrorix.framework.event.ShowError
import com.syrorix.framework.util.HttpClient

import java.io.IOException
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class TicketLoader : ParamsLoader {
    @Throws(IOException::class, JSONException::class)
    override fun load(config: FaceHubConfig, setting: FaceHubSetting) {
        // With no ticket, this step is skipped without touching isValid.
        if (config.ticket == "") return

        val baseURL = setting.serviceServer.baseURL()
        val ticket = config.ticket
        val uri = URL("$baseURL/api/v1/tickets/$ticket")

        val response = HttpClient.get(uri)

        // A null response goes straight to the error path below.
        if (response != null) {
            if (response.isSuccessful) {
                val json = JSONObject(response.body()?.string())
                val inflater = ConfigInflater(config)
                // Only the options member is inflated; the rest of the ticket JSON is ignored.
                val options = json.optJSONObject("options")
                inflater.inflate(options)
                return
            }
            response.close()
        }

        FaceHubBus.post(ShowError("無効なチケットです。"))
        config.isValid = false
    }
}
