/*
 * Adapts a house-ads interstitial to the AdMob mediation interstitial contract. load asks the
 * controller to preload the placement at the given price and answers the load callback once: a
 * no-fill becomes a failure with code 1001, an error becomes code 1002, and readiness passes this
 * object to onSuccess and keeps the returned event callback. showAd then asks the controller to
 * display the ad and forwards impression, open, click and close events to that kept callback.
 * Until onReady runs, the kept callback is null, so show-time events and show failures are
 * dropped.
 */
package com.amazon.device.ads.admob_adapter

import android.content.Context

import com.amazon.device.ads.HouseAdsSdk
import com.amazon.device.ads.HouseInterstitialController
import com.amazon.device.ads.HouseInterstitialLifecycleListener
import com.amazon.device.ads.internal.HouseAdsLogger
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback

import n4.a_2

class AdMobHouseInterstitialAd(
    private val sdk: HouseAdsSdk,
    private val placementId: String,
    private val price: Double,
    private val loadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
) : MediationInterstitialAd {

    private val controller = HouseInterstitialController(sdk)
    /**
     * Set only in the onReady branch of load, and read through safe calls everywhere else.
     */
    private var mediationInterstitialAdCallback: MediationInterstitialAdCallback? = null

    fun load(context: Context) {
        HouseAdsLogger.admob(a_2.a(-1738864463414L) + placementId + a_2.a(-1872008449590L) + price + ")")
        // Each outcome lambda ends in exactly one loadCallback call; on error the AdError message
        // falls back to a fixed text when the throwable has no message.
        controller.preload(
            context = context,
            placementId = placementId,
            price = price,
            onNoFill = { reason ->
                HouseAdsLogger.admob(a_2.a(-2353044786742L) + placementId + a_2.a(-2494778707510L) + reason + ")")
                loadCallback.onFailure(AdError(1001, reason, a_2.a(-2537728380470L)))
            },
            onError = { throwable ->
                HouseAdsLogger.admobWarn(a_2.a(-2722411974198L) + placementId + a_2.a(-2859850927670L) + throwable.message, throwable)
                loadCallback.onFailure(AdError(1002, throwable.message ?: a_2.a(-2877030796854L), a_2.a(-2997289881142L)))
            },
            onReady = {
                HouseAdsLogger.admob(a_2.a(-3156203671094L) + placementId + ")")
                mediationInterstitialAdCallback = loadCallback.onSuccess(this)
            }
        )
    }

    override fun showAd(context: Context) {
        HouseAdsLogger.admob(a_2.a(-1945022893622L) + placementId + ")")
        // The listener maps controller lifecycle events one-to-one onto the mediation callback, so
        // AdMob counts impressions and clicks from what the house controller reports.
        val shown = controller.show(
            context,
            object : HouseInterstitialLifecycleListener {
                override fun onImpression() {
                    HouseAdsLogger.admob(a_2.a(-1141864009270L) + placementId + ")")
                    mediationInterstitialAdCallback?.reportAdImpression()
                }

                override fun onOpened() {
                    HouseAdsLogger.admob(a_2.a(-1000130088502L) + placementId + ")")
                    mediationInterstitialAdCallback?.onAdOpened()
                }

                override fun onClick() {
                    HouseAdsLogger.admob(a_2.a(-1300777799222L) + placementId + ")")
                    mediationInterstitialAdCallback?.reportAdClicked()
                }

                override fun onClosed() {
                    HouseAdsLogger.admob(a_2.a(-1438216752694L) + placementId + ")")
                    mediationInterstitialAdCallback?.onAdClosed()
                }
            }
        )

        // A false result from show becomes onAdFailedToShow with the internal error code, using
        // the same text as the warning log.
        if (!shown) {
            HouseAdsLogger.admobWarn(a_2.a(-2078166879798L) + placementId)
            mediationInterstitialAdCallback?.onAdFailedToShow(
                AdError(AdMobErrorCodes.ERROR_CODE_INTERNAL, a_2.a(-2078166879798L) + placementId, AdMobErrorCodes.ERROR_DOMAIN)
            )
        }
    }
}
