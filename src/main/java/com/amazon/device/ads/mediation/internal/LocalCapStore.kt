package com.amazon.device.ads.mediation.internal

import android.content.Context
import android.content.SharedPreferences
import com.amazon.device.ads.mediation.model.CapPeriod
import com.amazon.device.ads.mediation.model.WaterfallEntry
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Device-local frequency-cap counters.
 *
 * Counters are keyed on app, placement, the entry's `entryId`, the advertising ID and the current
 * period bucket of the entry's cap period, and are stored under `cap:`-prefixed keys in the shared
 * prefs file. Entries without a positive cap, an entry ID or an advertising ID are never capped.
 */
class LocalCapStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(MediationPrefs.PREFS, Context.MODE_PRIVATE)

    /** true = under the cap (or uncapped) and may serve; false = at/over cap, skip. */
    fun isUnderCap(appId: String, placementId: String, advertisingId: String?, entry: WaterfallEntry): Boolean {
        val cap = entry.capCount ?: return true // uncapped -> always serve
        if (cap <= 0 || advertisingId.isNullOrBlank()) return true // fail open
        val entryId = entry.entryId
        if (entryId.isNullOrBlank()) return true // cannot key reliably -> fail open
        return count(appId, placementId, advertisingId, entry) < cap
    }

    /** Count one impression against the current period bucket for a capped entry. */
    fun increment(appId: String, placementId: String, advertisingId: String?, entry: WaterfallEntry) {
        val cap = entry.capCount ?: return
        if (cap <= 0 || advertisingId.isNullOrBlank() || entry.entryId.isNullOrBlank()) return
        val key = key(appId, placementId, advertisingId, entry)
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply()
    }

    /** Drop every `cap:` counter. */
    fun clearAll() {
        val ed = prefs.edit()
        for (k in prefs.all.keys) if (k.startsWith(MediationPrefs.KEY_CAP_PREFIX)) ed.remove(k)
        ed.apply()
    }

    private fun count(appId: String, placementId: String, advertisingId: String, entry: WaterfallEntry): Int =
        prefs.getInt(key(appId, placementId, advertisingId, entry), 0)

    private fun key(appId: String, placementId: String, advertisingId: String, entry: WaterfallEntry): String {
        val entryKey = entry.entryId.orEmpty()
        val bucket = bucket(entry.capPeriod)
        return MediationPrefs.KEY_CAP_PREFIX + listOf(appId, placementId, entryKey, advertisingId, bucket).joinToString("|")
    }

    private fun bucket(period: CapPeriod): String {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US)
        return when (period) {
            CapPeriod.DAY ->
                "%04d-%02d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
            CapPeriod.WEEK -> {
                cal.firstDayOfWeek = Calendar.MONDAY
                cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                "%04d-%02d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
            }
            CapPeriod.MONTH ->
                "%04d-%02d".format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1)
            CapPeriod.LIFETIME -> "lifetime"
        }
    }
}
