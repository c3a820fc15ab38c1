/*
 * Adapts AdMob mediation requests for banner and interstitial ads to house ads served by
 * HouseAdsSdk. Both load paths parse the server parameters, pick a placement id, build a fresh
 * HouseAdsSdk for that request and hand everything to an ad wrapper whose own load reports back
 * through the AdMob load callback. Any exception thrown while setting up the request is caught and
 * sent to the callback as an AdError with code 1002 instead of escaping to the mediation layer.
 * Initialization does no setup work beyond syncing the logger and reports success at once.
 */
package com.amazon.device.ads.admob_adapter

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.amazon.device.ads.HouseAdsSdk
import com.amazon.device.ads.HouseAdsSdkConfig
import com.amazon.device.ads.internal.HouseAdsLogger
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import n4.a_2

/**
 * Google AdMob mediation adapter that serves house ads through [HouseAdsSdk].
 */
public class APSAdMobCustomEvent : Adapter() {

    /**
     * Parsed once on first access and then shared by both version getters, so they always report
     * the same numbers.
     */
    private val sdkVersionInfo: VersionInfo by lazy {
        parseVersionInfo(a_2.a(-6287234829878L))
    }

    override fun getSDKVersionInfo(): VersionInfo {
        return sdkVersionInfo
    }

    /**
     * The adapter version and the SDK version are the same value here.
     */
    override fun getVersionInfo(): VersionInfo {
        return sdkVersionInfo
    }

    override fun initialize(
        context: Context,
        callback: InitializationCompleteCallback,
        configurations: MutableList<MediationConfiguration>,
    ) {
        // Each entry point syncs the logger with the incoming context before it logs anything.
        HouseAdsLogger.syncWith(context)
        HouseAdsLogger.admob(a_2.a(-3568520531510L) + configurations.size + ")")
        // Success is reported no matter what the configurations are; the list is only counted for
        // the log line.
        callback.onInitializationSucceeded()
    }

    override fun loadBannerAd(
        configuration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>,
    ) {
        HouseAdsLogger.syncWith(configuration.context)
        // The catch covers parameter parsing, the require in resolvePlacementId, the
        // NameNotFoundException from createSdk and the construction of the banner; failures that
        // happen later during the view's own load are reported by AdMobHouseBannerAd instead.
        try {
            val serverParams = AdMobServerParameterParser.parse(configuration.serverParameters)
            val placementId = resolvePlacementId(configuration.mediationExtras, serverParams)
            HouseAdsLogger.admob(
                a_2.a(-3830513536566L) + placementId + a_2.a(-3942182686262L) + serverParams.price +
                    a_2.a(-3980837391926L) + serverParams.format + a_2.a(-4023787064886L) +
                    configuration.isTestRequest + ")"
            )
            val sdk = createSdk(
                context = configuration.context,
                mediationExtras = configuration.mediationExtras,
                isTestRequest = configuration.isTestRequest,
                serverParams = serverParams,
            )
            // A format from the server parameters takes priority; otherwise the size decides it,
            // so a 320x50 request becomes BANNER.
            val format = serverParams.format ?: AdMobAdFormatResolver.fromBannerSize(configuration.adSize)
            AdMobHouseBannerAd(
                sdk = sdk,
                placementId = placementId,
                format = format,
                price = serverParams.price,
                adSize = configuration.adSize,
                loadCallback = callback,
            ).load(configuration.context)
        } catch (throwable: Throwable) {
            HouseAdsLogger.admobWarn(a_2.a(-4324434775606L) + throwable.message, throwable)
            // A throwable with no message still yields an AdError, using a fixed fallback text.
            callback.onFailure(
                toInternalError(
                    throwable.message ?: a_2.a(-4418924056118L),
                )
            )
        }
    }

    override fun loadInterstitialAd(
        configuration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>,
    ) {
        HouseAdsLogger.syncWith(configuration.context)
        try {
            val serverParams = AdMobServerParameterParser.parse(configuration.serverParameters)
            val placementId = resolvePlacementId(configuration.mediationExtras, serverParams)
            HouseAdsLogger.admob(
                a_2.a(-4676622093878L) + placementId + a_2.a(-4814061047350L) + serverParams.price +
                    a_2.a(-4852715753014L) + configuration.isTestRequest + ")"
            )
            val sdk = createSdk(
                context = configuration.context,
                mediationExtras = configuration.mediationExtras,
                isTestRequest = configuration.isTestRequest,
                serverParams = serverParams,
            )
            // Interstitials carry no format or size, only the placement id and the price.
            AdMobHouseInterstitialAd(
                sdk = sdk,
                placementId = placementId,
                price = serverParams.price,
                loadCallback = callback,
            ).load(configuration.context)
        } catch (throwable: Throwable) {
            HouseAdsLogger.admobWarn(a_2.a(-5024514444854L) + throwable.message, throwable)
            callback.onFailure(
                toInternalError(
                    throwable.message ?: a_2.a(-5144773529142L),
                )
            )
        }
    }

    /**
     * The base URL is resolved from the configured value and the context, which can throw
     * NameNotFoundException. An app version in the extras overrides the server value. The last
     * three config arguments are lambdas, so the extras bundle is read each time they are invoked
     * rather than when the SDK is built.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun createSdk(
        context: Context,
        mediationExtras: Bundle?,
        isTestRequest: Boolean,
        serverParams: AdMobServerParameters,
    ): HouseAdsSdk {
        val baseUrl = AdMobDefaultConfig.resolveBaseUrl(
            context = context,
            baseUrl = serverParams.baseUrl,
        )
        HouseAdsLogger.admob(
            a_2.a(-5252147711542L) + baseUrl + a_2.a(-5333752090166L) +
                (mediationExtras?.getString(a_2.a(-5393881632310L)) ?: serverParams.appVersion) + ")"
        )
        return HouseAdsSdk(
            HouseAdsSdkConfig(
                baseUrl,
                serverParams.connectTimeoutMs,
                serverParams.readTimeoutMs,
                mediationExtras?.getString(a_2.a(-5488370912822L)) ?: serverParams.appVersion,
                a_2.a(-5582860193334L),
                isTestRequest,
                { mediationExtras?.getString(a_2.a(-6313004633654L)) },
                { mediationExtras?.getString(a_2.a(-6420378816054L)) },
                { mediationExtras?.getString(a_2.a(-6497688227382L)) },
            )
        )
    }

    // Prefers the placement id from the mediation extras, then the server parameters.
    private fun resolvePlacementId(
        mediationExtras: Bundle?,
        serverParams: AdMobServerParameters,
    ): String {
        // When the extras or the key are missing, a fixed fallback is used; a trimmed extras value
        // is chosen only if it is non-empty.
        val fromExtras = mediationExtras?.getString(a_2.a(-5767543787062L))?.trim() ?: a_2.a(-5866328034870L)
        if (fromExtras.isNotEmpty()) {
            return fromExtras
        }
        val fromServerParams = serverParams.placementId.trim()
        // A blank server placement id throws IllegalArgumentException, which both load methods
        // turn into an AdError with code 1002.
        require(fromServerParams.isNotEmpty()) {
            a_2.a(-5870623002166L)
        }
        return fromServerParams
    }

    /**
     * Any pre-release suffix is dropped and missing or non-numeric parts become 0: "1.2.3-beta"
     * gives (1, 2, 3), and "2.5" gives (2, 5, 0).
     */
    private fun parseVersionInfo(version: String): VersionInfo {
        val parts = version
            .substringBefore('-')
            .split('.')
        val major = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val micro = parts.getOrNull(2)?.toIntOrNull() ?: 0
        return VersionInfo(major, minor, micro)
    }

    private fun toInternalError(message: String): AdError {
        // Code 1002 marks internal failures; the banner wrapper uses the same code for load errors
        // and 1001 for no fill.
        return AdError(1002, message, a_2.a(-5608629997110L))
    }
}
