/*
 * Supplies an identifier for mediation calls. The first call schedules a single background read of
 * the Google advertising ID on MediationExecutors.network. Until that read stores a value, every
 * call falls back to a UUID persisted in the shared prefs, generating and saving one if none
 * exists. The AtomicBoolean limits the read to once per process, even if it fails. The
 * AtomicReference lets the background result replace the fallback.
 */
package com.amazon.device.ads.mediation.internal

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object AdvertisingIdCache {

    private val started = AtomicBoolean(false)
    private val cached = AtomicReference<String?>(null)

    /**
     * Returns the Google advertising ID if already resolved, else a persisted generated
     * fallback. Kicks off a one-shot background read of the Google advertising ID.
     */
    fun getOrStart(context: Context): String? {
        // Only the first caller wins this swap, so later calls never retry a failed or skipped
        // read.
        if (started.compareAndSet(false, true)) {
            val appCtx = context.applicationContext
            MediationExecutors.network.execute {
                try {
                    val info = AdvertisingIdClient.getAdvertisingIdInfo(appCtx)
                    // With limit-ad-tracking on, the Google ID is never stored, so the persisted
                    // fallback stays in use.
                    if (!info.isLimitAdTrackingEnabled) {
                        val id = info.id
                        if (!id.isNullOrBlank() && !isAllZero(id)) {
                            cached.set(id)
                        }
                    }
                } catch (_: Throwable) {
                    // ignored; the fallback id stays in use
                }
            }
        }
        if (cached.get() == null) {
            val prefs = context.getSharedPreferences(MediationPrefs.PREFS, Context.MODE_PRIVATE)
            val stored = prefs.getString(MediationPrefs.KEY_CLIENT_ADVERTISING_ID, null)
            if (!stored.isNullOrBlank()) {
                // compareAndSet rather than set, so a Google ID stored by the background task in
                // the meantime is not overwritten by the fallback.
                cached.compareAndSet(null, stored)
            } else {
                val generated = UUID.randomUUID().toString()
                prefs.edit().putString(MediationPrefs.KEY_CLIENT_ADVERTISING_ID, generated).apply()
                cached.compareAndSet(null, generated)
            }
        }
        return cached.get()
    }

    /**
     * For "00000000-0000-0000-0000-000000000000", removing dashes leaves only '0' characters, so
     * the ID is rejected.
     */
    private fun isAllZero(id: String): Boolean {
        val hex = id.replace("-", "").trim()
        return hex.isEmpty() || hex.all { it == '0' }
    }
}
