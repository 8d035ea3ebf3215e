/*
 * Fetches the company's configuration JSON and maps it into a fresh CompanyConfig, which replaces
 * config.companyConfig even when the request or parsing fails partway. Video qualities and
 * palettes are set here, while the company, resolution and grid line sections parse themselves
 * through their own load methods.
 */
package com.syrorix.framework.config.loader

import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import com.syrorix.framework.config.CompanyConfig
import com.syrorix.framework.config.ParamsLoader
import com.syrorix.framework.config.ServiceServer
import com.syrorix.framework.model.VideoQuality
import com.syrorix.framework.util.HttpClient

import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

class CompanyConfigLoader : ParamsLoader {
    override fun load(config: FaceHubConfig, setting: FaceHubSetting) {
        val companyConfig = CompanyConfig()

        try {
            val resp = HttpClient.get(companyConfigURI(config, setting.serviceServer))
            val body = resp?.body()?.string()
            val json = JSONObject(body)

            // optInt yields 0 for a missing or non-numeric key, so an absent field gives a zero
            // width, height or frame rate.
            companyConfig.videoQuality = VideoQuality(
                json.optInt("videoWidth"),
                json.optInt("videoHeight"),
                json.optInt("videoFrameRate")
            )

            companyConfig.desktopShareVideoQuality = VideoQuality(
                json.optInt("desktopShareWidth"),
                json.optInt("desktopShareHeight"),
                json.optInt("desktopShareFrameRate")
            )
            // The key is matched exactly as written; an absent array becomes an empty one, so
            // neither palette is set.
            var palettes = json.optJSONArray("CollorPaletes") ?: JSONArray()
            (0 until palettes.length()).map {
                palettes.optJSONObject(it)
            }.forEach {
                // Entries are handled in order, so a later entry of the same userType overwrites
                // an earlier one; any other userType value is ignored.
                when (it.optString("userType")) {
                    "User" -> {
                        companyConfig.userPalette = CompanyConfig.Palette(
                            it.optString("color"),
                            it.optInt("width")
                        )
                    }
                    "Agent" -> {
                        companyConfig.agentPalette = CompanyConfig.Palette(
                            it.optString("color"),
                            it.optInt("width")
                        )
                    }
                }
            }

            companyConfig.company.load(json.optJSONObject("Company"))

            companyConfig.resolutions.load(json.optJSONObject("Resolutions"))
            companyConfig.gridLines.load(json.optJSONArray("gridLines"))


        } catch (e: Exception) {
            // keep whatever was loaded so far and fall back to defaults
        }

        config.companyConfig = companyConfig
    }

    private fun companyConfigURI(config: FaceHubConfig, serviceServer: ServiceServer): URL {
        return URL("${serviceServer.protocol()}://${serviceServer.host}/company/${config.cid}/config")
    }
}
