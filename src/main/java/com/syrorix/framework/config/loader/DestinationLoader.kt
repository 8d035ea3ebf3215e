/*
 * Asks the service for the servers available to this company and SDK build, then stores one picked
 * at random as serviceServer.host, which host-based URLs then use.
 */
package com.syrorix.framework.config.loader

import com.syrorix.framework.BuildConfig
import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.config.ParamsLoader
import com.syrorix.framework.config.ServiceServer
import com.syrorix.framework.util.HttpClient

import java.io.IOException
import java.net.URL
import java.util.Random

import org.json.JSONException
import org.json.JSONObject

class DestinationLoader : ParamsLoader {
    @Throws(IOException::class, JSONException::class)
    override fun load(config: FaceHubConfig, setting: FaceHubSetting) {
        val resp = HttpClient.get(destinationURI(config, setting.serviceServer))
        val body = resp?.body()?.string()
        val json = JSONObject(body)
        val server = json.optJSONArray("server")

        // nextInt(n) returns 0 to n-1, so each listed server is equally likely; with three
        // entries, the index is 0, 1 or 2.
        setting.serviceServer.host = server.optString(Random().nextInt(server.length()))
    }

    private fun destinationURI(config: FaceHubConfig, serviceServer: ServiceServer): URL {
        return URL("${serviceServer.baseURL()}/destination?cid=${config.cid}&sdkVersion=${BuildConfig.VERSION_NAME}&type=Android")
    }
}
