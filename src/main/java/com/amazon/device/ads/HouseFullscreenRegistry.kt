/*
 * An in-memory table maps random string tokens to a fullscreen ad, its config and listener.
 * Entries stay until they are removed by token.
 */
package com.amazon.device.ads

import com.amazon.device.ads.model.HouseAd

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal object HouseFullscreenRegistry {
    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Each call stores the entry under a fresh random UUID and returns that token.
     */
    fun register(entry: Entry): String = UUID.randomUUID().toString().also { entries[it] = entry }

    fun get(token: String): Entry? = entries[token]

    fun remove(token: String): Entry? = entries.remove(token)

    data class Entry(
        val ad: HouseAd,
        val config: HouseAdsSdkConfig,
        val listener: HouseInterstitialLifecycleListener?,
        val impressionTracked: AtomicBoolean = AtomicBoolean(false),
    )
}
