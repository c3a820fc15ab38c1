/*
 * Public entry point that turns ad requests and ad lifecycle events into payloads for
 * HouseAdRepository. requestAd fills a HouseAdRequest from the context, the config and the hint
 * providers, then hands it to the repository together with the caller's callback. Each of the four
 * track methods builds a HouseAdEvent of one type and sends it without a callback. Every public
 * method first calls HouseAdsLogger.syncWith with the context, and every payload carries the ID
 * from resolveAdvertisingId.
 */
package com.amazon.device.ads

import android.content.Context
import com.amazon.device.ads.internal.HouseAdsLogger
import com.amazon.device.ads.model.AdFormat
import com.amazon.device.ads.model.HouseAdDecision
import com.amazon.device.ads.model.HouseAdEvent
import com.amazon.device.ads.model.HouseAdEventType
import com.amazon.device.ads.model.HouseAdRequest
import com.amazon.device.ads.net.HouseAdRepository
import java.util.Locale

class HouseAdsSdk(
    internal val config: HouseAdsSdkConfig,
    private val repository: HouseAdRepository = HouseAdRepository(config)
) {

    fun requestAd(
        context: Context,
        placementId: String,
        format: AdFormat,
        price: Double,
        callback: (Result<HouseAdDecision>) -> Unit
    ) {

        HouseAdsLogger.syncWith(context)

        // The same value is sent as both the requested price and the price.
        val request = HouseAdRequest(
            appId = context.packageName,
            placementId = placementId,
            format = format,
            requestedPrice = price,
            price = price,
            locale = Locale.getDefault().toLanguageTag(),
            appVersion = config.appVersion,
            sdkVersion = config.sdkVersion,
            installId = InstallIdProvider.get(context),
            test = config.testMode,
            advertisingId = resolveAdvertisingId(context),
            ipHint = config.ipHintProvider?.invoke(),
            countryHint = config.countryHintProvider?.invoke()
        )

        repository.requestAd(request, callback)
    }

    /**
     * Impression, click and close events carry the same fields and differ only in their type.
     */
    fun trackImpression(context: Context, adId: String, placementId: String) {
        HouseAdsLogger.syncWith(context)
        repository.sendEvent(
            HouseAdEvent(
                appId = context.packageName,
                adId = adId,
                placementId = placementId,
                type = HouseAdEventType.IMPRESSION,
                advertisingId = resolveAdvertisingId(context)
            )
        )
    }

    /**
     * Unlike the other track methods, adId may be null here, and detail carries the error text
     * into the event.
     */
    fun trackError(context: Context, placementId: String, detail: String, adId: String? = null) {
        HouseAdsLogger.syncWith(context)
        repository.sendEvent(
            HouseAdEvent(
                appId = context.packageName,
                adId = adId,
                placementId = placementId,
                type = HouseAdEventType.ERROR,
                detail = detail,
                advertisingId = resolveAdvertisingId(context)
            )
        )
    }

    fun trackClick(context: Context, adId: String, placementId: String) {
        HouseAdsLogger.syncWith(context)
        repository.sendEvent(
            HouseAdEvent(
                appId = context.packageName,
                adId = adId,
                placementId = placementId,
                type = HouseAdEventType.CLICK,
                advertisingId = resolveAdvertisingId(context)
            )
        )
    }

    fun trackClose(context: Context, adId: String, placementId: String) {
        HouseAdsLogger.syncWith(context)
        repository.sendEvent(
            HouseAdEvent(
                appId = context.packageName,
                adId = adId,
                placementId = placementId,
                type = HouseAdEventType.CLOSE,
                advertisingId = resolveAdvertisingId(context)
            )
        )
    }

    /**
     * A non-null value from config.advertisingIdProvider always wins, even when it is blank. Only
     * when the provider is absent or returns null does AdvertisingIdCache supply the ID, which
     * stays the persisted UUID until the platform ID has been read.
     */
    private fun resolveAdvertisingId(context: Context): String? {
        val providedId = config.advertisingIdProvider?.invoke()
        if (providedId != null) return providedId
        return AdvertisingIdCache.getOrStart(context)
    }
}
