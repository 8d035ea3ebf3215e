/*
 * Sends the axol value to the service's decrypt endpoint and, on a successful reply, inflates the
 * returned JSON into config; otherwise it posts an error event and marks config invalid.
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

class AxolLoader : ParamsLoader {
    @Throws(IOException::class, JSONException::class)
    override fun load(config: FaceHubConfig, setting: FaceHubSetting) {
        // An empty axol skips the request entirely and leaves isValid unchanged.
        if (config.axol == "") return

        val baseURL = setting.serviceServer.baseURL()
        val uri = URL("$baseURL/oem/aol/decrypt")

        val body = mapOf("axol" to config.axol)
        val response = HttpClient.post(uri, body)

        // A null response and a non-success status both fall through to the error path below; only
        // the non-success response is closed here.
        if (response != null) {
            if (response.isSuccessful) {
                val json = JSONObject(response.body()?.string())
                val inflater = ConfigInflater(config)
                inflater.inflate(json)
                return
            }
            response.close()
        }

        FaceHubBus.post(ShowError("無効なパラメータです。"))
        config.isValid = false
    }
}
