/*
 * Posts ad requests and ad events as JSON over HttpURLConnection on a background executor,
 * building each endpoint from the configured base URL. requestAd serializes the request with
 * JsonUtil, reads the response body and parses it into a decision, then hands success or failure
 * to the caller's callback. sendEvent follows the same path but keeps only the log output. Both
 * share executeJsonPost, which opens the connection through openJsonPost, writes the body, lets a
 * block read the response and then disconnects. runCatching catches every failure inside the task,
 * so none escapes to the caller.
 */
package com.amazon.device.ads.net

import com.amazon.device.ads.HouseAdsSdkConfig
import com.amazon.device.ads.internal.HouseAdsExecutors
import com.amazon.device.ads.internal.HouseAdsLogger
import com.amazon.device.ads.model.HouseAdDecision
import com.amazon.device.ads.model.HouseAdEvent
import com.amazon.device.ads.model.HouseAdRequest
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import n4.a_2

/**
 * HTTP only; no UI code. Exceptions are not thrown on: everything is wrapped in a Result and
 * delivered through the callback.
 */
class HouseAdRepository(
    private val config: HouseAdsSdkConfig,
    private val executor: ExecutorService = HouseAdsExecutors.network,
) {

    /**
     * The callback runs on the executor's thread, not the caller's. It receives either the parsed
     * decision or the exception raised while building the URL, doing I/O or parsing JSON.
     */
    fun requestAd(request: HouseAdRequest, callback: (Result<HouseAdDecision>) -> Unit) {
        executor.execute {
            val result = runCatching {
                // Trailing slashes are stripped from the base, so a base of "api//" and a base of
                // "api" produce the same endpoint.
                val url = config.baseUrl.trimEnd('/') + a_2.a(-12579361918518L)
                HouseAdsLogger.d(
                    a_2.a(-12665261264438L) + url +
                    a_2.a(-12729685773878L) + request.placementId +
                    a_2.a(-12794110283318L) + request.requestedPrice +
                    a_2.a(-12871419694646L) + request.advertisingId +
                    a_2.a(-12944434138678L) + request.test + ")"
                )
                // The block runs while the connection is still open, and its parsed decision
                // becomes the value that runCatching wraps.
                executeJsonPost(url, JsonUtil.requestToJson(request)) { conn ->
                    val body = readBody(conn)
                    // Only the first 300 characters of the body are logged, which keeps large
                    // responses out of the log.
                    HouseAdsLogger.d(a_2.a(-13172067405366L) + conn.responseCode + a_2.a(-13288031522358L) + request.placementId + a_2.a(-13352456031798L) + body.take(300) + ")")
                    // baseUrl is passed along so that relative links in a filled ad can be
                    // resolved against it.
                    JsonUtil.parseDecision(body, config.baseUrl)
                }
            }
            // Failures are logged at warning level, and the failed Result still reaches the
            // callback below.
            result.exceptionOrNull()?.let { e ->
                HouseAdsLogger.w(a_2.a(-12978793877046L) + request.placementId + a_2.a(-13107642895926L) + e.message, e)
            }
            callback(result)
        }
    }

    /**
     * There is no callback, so the outcome of an event post is visible only through the logs.
     */
    fun sendEvent(event: HouseAdEvent) {
        executor.execute {
            val result = runCatching {
                val url = config.baseUrl.trimEnd('/') + a_2.a(-13386815770166L)
                HouseAdsLogger.d(
                    a_2.a(-13468420148790L) + url +
                    a_2.a(-13532844658230L) + event.type +
                    a_2.a(-13567204396598L) + event.placementId +
                    a_2.a(-13631628906038L) + event.adId +
                    a_2.a(-13665988644406L) + event.advertisingId + ")"
                )
                executeJsonPost(url, JsonUtil.eventToJson(event)) { conn ->
                    val body = readBody(conn)
                    HouseAdsLogger.d(a_2.a(-13966636355126L) + conn.responseCode + a_2.a(-14082600472118L) + event.type + a_2.a(-14116960210486L) + body.take(200) + ")")
                    // The body is returned only to give the block a value; sendEvent uses the
                    // Result only to detect an exception.
                    body
                }
            }
            result.exceptionOrNull()?.let { e ->
                HouseAdsLogger.w(a_2.a(-13739003088438L) + event.type + a_2.a(-13837787336246L) + event.placementId + a_2.a(-13902211845686L) + e.message, e)
            }
        }
    }

    /**
     * use writes the body and closes its stream before block reads the response. disconnect runs
     * in finally, so it also runs when writing or block throws. block must therefore read
     * everything it needs before it returns.
     */
    private fun <T> executeJsonPost(url: String, json: String, block: (HttpURLConnection) -> T): T {
        val conn = openJsonPost(url)
        try {
            OutputStreamWriter(conn.outputStream).use { it.write(json) }
            return block(conn)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The method, both timeouts from config and doOutput are set here. doOutput must be true
     * before getOutputStream can send a body. The two request headers are fixed values.
     */
    private fun openJsonPost(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = a_2.a(-12325958848054L)
        conn.connectTimeout = config.connectTimeoutMs
        conn.readTimeout = config.readTimeoutMs
        conn.doOutput = true
        conn.setRequestProperty(a_2.a(-12347433684534L), a_2.a(-12403268259382L))
        conn.setRequestProperty(a_2.a(-12476282703414L), a_2.a(-12506347474486L))
        return conn
    }

    private fun readBody(conn: HttpURLConnection): String {
        // A 2xx response reads the normal stream. Any other code reads errorStream, and falls back
        // to inputStream when there is no error body.
        val s = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
        return BufferedReader(InputStreamReader(s, Charsets.UTF_8)).use { it.readText() }
    }
}
