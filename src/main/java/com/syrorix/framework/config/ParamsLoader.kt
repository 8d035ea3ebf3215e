/*
 * Declares a loader that fills a FaceHubConfig and FaceHubSetting and may throw IOException or
 * JSONException.
 */
package com.syrorix.framework.config

import com.syrorix.framework.FaceHubConfig
import com.syrorix.framework.FaceHubSetting
import java.io.IOException
import org.json.JSONException

interface ParamsLoader {
    @Throws(IOException::class, JSONException::class)
    fun load(config: FaceHubConfig, setting: FaceHubSetting)
}
