package com.amazon.device.ads.admob_adapter

import android.content.Context
import android.content.pm.PackageManager
import com.amazon.device.ads.HouseAdsBaseUrlResolver

/**
 * Shared defaults and metadata keys for AdMob/APS integration.
 */
public object AdMobDefaultConfig {
    /** Meta-data key for the base URL endpoint. */
    @JvmField
    public val META_BASE_URL: String = "com.amazon.device.ads.BASE_URL"

    @Throws(PackageManager.NameNotFoundException::class)
    fun resolveBaseUrl(context: Context, baseUrl: String?): String {
        return HouseAdsBaseUrlResolver.resolve(context = context, configuredBaseUrl = baseUrl)
    }
}
