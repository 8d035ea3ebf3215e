/*
 * Puts GET, form POST and DELETE behind one shared OkHttpClient; each helper builds a Request and
 * passes it to execute, which blocks the caller until the reply. Any HTTP status, 404 or 500
 * included, returns a Response the caller must close.
 */
package com.syrorix.framework.util

import java.io.IOException
import java.net.URL
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Synchronous HTTP calls for the loaders, which run off the main thread. A failed connection gives
 * null.
 */
object HttpClient {
    private val client = OkHttpClient()

    fun get(url: URL): Response? = execute(Request.Builder().url(url).build())

    fun post(url: URL, params: Map<String, String>): Response? {
        val body = FormBody.Builder()
        // Each pair is form-url-encoded in map order; an empty map sends an empty form body.
        params.forEach { (name, value) -> body.add(name, value) }
        return execute(Request.Builder().url(url).post(body.build()).build())
    }

    fun delete(url: URL): Response? = execute(Request.Builder().url(url).delete().build())

    private fun execute(request: Request): Response? {
        return try {
            client.newCall(request).execute()
        } catch (ex: IOException) {
            null
        }
    }
}
