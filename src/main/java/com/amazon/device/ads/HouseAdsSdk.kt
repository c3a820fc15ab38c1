package com.amazon.device.ads

import android.content.Context
import com.amazon.device.ads.internal.HouseAdsLogger
import com.amazon.device.ads.model.AdFormat
import com.amazon.device.ads.model.HouseAdEvent
import com.amazon.device.ads.model.HouseAdEventType
import com.amazon.device.ads.model.HouseAdRequest
import com.amazon.device.ads.net.HouseAdRepository
import j3.l_2
import java.util.Locale

internal class HouseAdsSdk(
    internal val config: HouseAdsSdkConfig,
    private val repository: HouseAdRepository = HouseAdRepository(config)
) {

    fun requestAd(
        context: Context,
        placementId: String,
        format: AdFormat,
        targetSize: Double,
        callback: l_2
    ) {

        HouseAdsLogger.syncWith(context)

        // The same value is sent as both target width and target height.
        val request = HouseAdRequest(
            bundleId = context.packageName,
            placementId = placementId,
            adFormat = format,
            targetWidth = targetSize,
            targetHeight = targetSize,
            language = Locale.getDefault().toLanguageTag(),
            appVersion = config.appVersion,
            sdkVersion = config.sdkVersion,
            installId = InstallIdProvider.get(context),
            testMode = config.testMode,
            advertisingId = resolveAdvertisingId(context),
            ipaddress = config.ipHintProvider?.invoke(),
            country = config.countryHintProvider?.invoke()
        )

        repository.requestAd(request, callback)
    }

    fun trackImpression(context: Context, adId: String, placementId: String) {
        HouseAdsLogger.syncWith(context)
        repository.sendEvent(
            HouseAdEvent(
                bundleId = context.packageName,
                adId = adId,
                placementId = placementId,
                event = HouseAdEventType.IMPRESSION,
                advertisingId = resolveAdvertisingId(context)
            )
        )
    }

    fun trackError(context: Context, placementId: String, detail: String, adId: String? = null) {
        HouseAdsLogger.syncWith(context)
        repository.sendEvent(
            HouseAdEvent(
                bundleId = context.packageName,
                adId = adId,
                placementId = placementId,
                event = HouseAdEventType.ERROR,
                detail = detail,
                advertisingId = resolveAdvertisingId(context)
            )
        )
    }

    fun trackClick(context: Context, adId: String, placementId: String) {
        HouseAdsLogger.syncWith(context)
        repository.sendEvent(
            HouseAdEvent(
                bundleId = context.packageName,
                adId = adId,
                placementId = placementId,
                event = HouseAdEventType.CLICK,
                advertisingId = resolveAdvertisingId(context)
            )
        )
    }

    fun trackClose(context: Context, adId: String, placementId: String) {
        HouseAdsLogger.syncWith(context)
        repository.sendEvent(
            HouseAdEvent(
                bundleId = context.packageName,
                adId = adId,
                placementId = placementId,
                event = HouseAdEventType.CLOSE,
                advertisingId = resolveAdvertisingId(context)
            )
        )
    }

    private fun resolveAdvertisingId(context: Context): String? {
        val providedId = config.advertisingIdProvider?.invoke()
        if (providedId != null) return providedId
        return AdvertisingIdCache.getOrStart(context)
    }
}
