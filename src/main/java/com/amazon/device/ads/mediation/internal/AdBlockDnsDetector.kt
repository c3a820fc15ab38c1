package com.amazon.device.ads.mediation.internal

import android.content.Context
import android.net.ConnectivityManager
import java.net.InetAddress
import java.net.UnknownHostException
import org.json.JSONException
import org.json.JSONObject

/**
 * Best-effort DNS-block detector: resolves `googleadservices.com` and classifies it as blocked
 * when it cannot be resolved or every address it resolves to is an any-local or loopback address.
 * The result is cached process-wide for [CACHE_TTL_MS].
 */
object AdBlockDnsDetector {

    private const val HOST = "googleadservices.com"
    // 30 min between lookups.
    private const val CACHE_TTL_MS = 30L * 60 * 1000

    private val lock = Any()
    private var cachedUntilMs = 0L
    private var cachedBlocked = 0

    @Throws(JSONException::class)
    fun data(context: Context): JSONObject {
        return JSONObject().put("b", isBlocked(context))
    }

    private fun isBlocked(context: Context): Int {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            if (now < cachedUntilMs) return cachedBlocked
        }
        val blocked = resolveBlocked(context)
        synchronized(lock) {
            cachedBlocked = blocked
            cachedUntilMs = now + CACHE_TTL_MS
        }
        return blocked
    }

    // 1 = blocked, 0 = not blocked (or unknown).
    private fun resolveBlocked(context: Context): Int {
        return try {
            val cm = context.getSystemService(ConnectivityManager::class.java)
            val addresses: List<InetAddress> = cm?.activeNetwork?.getAllByName(HOST)?.toList()
                ?: InetAddress.getAllByName(HOST).toList()
            if (addresses.isEmpty()) 0 else if (addresses.all(::isBlockedAddress)) 1 else 0
        } catch (e: UnknownHostException) {
            1
        } catch (e: Exception) {
            0
        }
    }

    private fun isBlockedAddress(address: InetAddress): Boolean {
        return address.isAnyLocalAddress || address.isLoopbackAddress
    }
}
