/*
 * Downloads a locale JSON dictionary from the server on a background thread and looks up strings
 * in it. Until the download finishes, or if it fails, lookups use the previous dictionary, which
 * starts out empty.
 */
package com.syrorix.framework.util

import java.net.URI
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object Translator {
	/**
	 * Volatile, so callers on other threads see the dictionary that the download thread swaps in.
	 */
	@Volatile private var dictionary = JSONObject()

	fun init(serverUri: URI) {
		thread{
			val url = serverUri.toString() + "/js/locale/" + Utils.language() + ".json"
			val client = OkHttpClient()
			val request = Request.Builder().url(url).build()
			try {
				val body = client.newCall(request).execute().body()
				val responseStr = body?.string()
				dictionary = JSONObject(responseStr)
			} catch (ex: Exception) {
				// keep the current dictionary if the locale file cannot be loaded
			}
		}
	}

	/**
	 * Keys that are missing, or looked up before the download lands, give an empty string.
	 */
	operator fun invoke(key: String): String = dictionary.optString(key, "")
}
