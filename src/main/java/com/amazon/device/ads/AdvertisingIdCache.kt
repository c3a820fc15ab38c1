/*
 * Hands out an ID for ad payloads without waiting: the first call queues a single background read
 * of the platform advertising ID, and each call returns what the shared reference holds, first
 * filling it from a UUID persisted in shared preferences if it is still empty.
 */
package com.amazon.device.ads

import android.content.Context
import com.amazon.device.ads.internal.HouseAdsExecutors
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal object AdvertisingIdCache {

  /**
   * Set once by compareAndSet, so the read is queued at most once per process, even when it fails.
   */
  private val started = AtomicBoolean(false)
  private val cached = AtomicReference<String?>(null)

  private val executor = HouseAdsExecutors.network

  /** Returns at once:
   * - the advertising ID, once it has been read
   * - or else a persisted UUID as the fallback */
  fun getOrStart(context: Context): String? {

    if (started.compareAndSet(false, true)) {
      val appContext = context.applicationContext

      executor.execute {
        try {
          val info =
              AdvertisingIdClient.getAdvertisingIdInfo(appContext)

          if (info != null && !info.isLimitAdTrackingEnabled) {
            val id = info.id

            if (!id.isNullOrBlank() && !isAllZero(id)) {
              cached.set(id)
              return@execute
            }
          }
        } catch (_: Throwable) {
          // ignored; the fallback id stays in use
        }
      }
    }

    // immediate fallback
    if (cached.get() == null) {
        val prefs = context.getSharedPreferences("house_ads_sdk", Context.MODE_PRIVATE)

        val stored = prefs.getString("cta", null)

        if (!stored.isNullOrBlank()) {
            // compareAndSet keeps an advertising ID that the background task stored in the
            // meantime.
            cached.compareAndSet(null, stored)
        } else {
            val newId = UUID.randomUUID().toString()
            prefs.edit().putString("cta", newId).apply()
            cached.compareAndSet(null, newId)
        }
    }

    return cached.get()
  }

  /**
   * E.g. "00-00" strips to "0000" and counts as all zero; "0a0" returns false at 'a'; a value of
   * only dashes or spaces also counts as all zero.
   */
  private fun isAllZero(value: String): Boolean {
      val clean = value.replace("-", "").trim()
      if (clean.isEmpty()) return true

      for (ch in clean) {
          if (ch != '0') return false
      }

      return true
  }
}
