package com.amazon.device.ads

import android.content.Context
import com.amazon.device.ads.internal.HouseAdsPrefs
import java.util.UUID

/** The install id: made on first use and kept in the SDK's preferences from then on. */
internal object InstallIdProvider {
    @Synchronized
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(HouseAdsPrefs.PREFS, Context.MODE_PRIVATE)
        prefs.getString(HouseAdsPrefs.KEY_INSTALL_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(HouseAdsPrefs.KEY_INSTALL_ID, id).apply()
        return id
    }
}
