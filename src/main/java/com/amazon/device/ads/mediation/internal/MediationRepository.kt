/*
 * Runs mediation HTTP calls on a background executor using HttpURLConnection. Each public method
 * builds a URL from config.baseUrl and opens a connection with the configured timeouts. POST
 * methods write a JSON body, and the UTF-8 response text is then read. Every connection is
 * disconnected in a finally block. config and decide pass any exception to their callback inside a
 * Result, while sendEvent and attempt discard both the response and any failure.
 */
package com.amazon.device.ads.mediation.internal

import android.content.Context
import com.amazon.device.ads.mediation.MediationSdkConfig
import com.amazon.device.ads.mediation.model.ConfigResult
import com.amazon.device.ads.mediation.model.DecisionResult
import com.amazon.device.ads.mediation.model.MediationEvent
import com.amazon.device.ads.mediation.model.MediationRequest
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import org.json.JSONObject

class MediationRepository(
    private val config: MediationSdkConfig,
    private val executor: ExecutorService = MediationExecutors.network,
) {
    fun config(appId: String, placementId: String, callback: (Result<ConfigResult>) -> Unit) {
        executor.execute {
            val result = runCatching {
                val url = "${config.baseUrl}/mediation/api/v1/config?appId=${encode(appId)}&placementId=${encode(placementId)}"
                executeJsonGet(url) { connection -> JsonUtil.parseConfig(connection.readBody()) }
            }
            // The callback runs on the executor thread. Network, HTTP-error and parse exceptions
            // all arrive here as a failure.
            callback(result)
        }
    }

    fun decide(context: Context, request: MediationRequest, callback: (Result<DecisionResult>) -> Unit) {
        executor.execute {
            val result = runCatching {
                val url = "${config.baseUrl}/mediation/api/v1/decide"
                // The request JSON is built before any connection is opened, so a failure here
                // never touches the network.
                val requestJson = JsonUtil.requestToJson(request, AdBlockDnsDetector.data(context.applicationContext))
                executeJsonPost(url, requestJson) { connection -> JsonUtil.parseDecision(connection.readBody()) }
            }
            callback(result)
        }
    }

    fun sendEvent(event: MediationEvent) {
        executor.execute {
            // Failures are swallowed. The body is still read, which makes the connection fetch the
            // response, and then its text is dropped.
            runCatching {
                val url = "${config.baseUrl}/mediation/api/v1/events"
                executeJsonPost(url, JsonUtil.eventToJson(event)) { connection -> connection.readBody() }
            }
        }
    }

    fun attempt(appId: String, placementId: String, entryId: String, advertisingId: String?, trackingId: String?) {
        executor.execute {
            runCatching {
                val url = "${config.baseUrl}/mediation/api/v1/attempt"
                // In org.json, putting a null value removes the key, so a null advertisingId or
                // trackingId is left out of the body.
                val requestJson = JSONObject()
                    .put("appId", appId)
                    .put("placementId", placementId)
                    .put("entryId", entryId)
                    .put("advertisingId", advertisingId)
                    .put("trackingId", trackingId)
                executeJsonPost(url, requestJson.toString()) { connection -> connection.readBody() }
            }
        }
    }

    /**
     * Encodes query values, for example a space becomes "+" and "&" becomes "%26", so each
     * parameter stays separate.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    private fun <T> executeJsonGet(url: String, block: (HttpURLConnection) -> T): T {
        val connection = openConnection(url, "GET")
        try {
            return block(connection)
        } finally {
            connection.disconnect()
        }
    }

    private fun <T> executeJsonPost(url: String, body: String, block: (HttpURLConnection) -> T): T {
        val connection = openConnection(url, "POST")
        connection.doOutput = true
        try {
            // The body is written and the stream closed before block reads the response.
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(body)
            }
            return block(connection)
        } finally {
            connection.disconnect()
        }
    }

    private fun openConnection(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = config.connectTimeoutMs
            readTimeout = config.readTimeoutMs
            setRequestProperty("Accept", "application/json")
            // Only POST sends a body, so only POST declares its content type.
            if (method == "POST") setRequestProperty("Content-Type", "application/json")
        }

    private fun HttpURLConnection.readBody(): String {
        // Non-2xx responses are read from the error stream when one is available.
        val stream = if (responseCode in 200..299) inputStream else errorStream ?: inputStream
        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
            reader.readText()
        }
    }
}
