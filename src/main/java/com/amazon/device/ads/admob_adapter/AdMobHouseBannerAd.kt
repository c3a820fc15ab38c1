/*
 * Wraps a HouseBannerView as an AdMob MediationBannerAd. load creates the view at the requested
 * size and starts the house ad load. A no-fill is reported as error 1001 and any other error as
 * 1002. A successful render calls onSuccess, and the callback it returns is then used to forward
 * impressions and clicks to AdMob.
 */
package com.amazon.device.ads.admob_adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.amazon.device.ads.HouseAdsSdk
import com.amazon.device.ads.HouseBannerView
import com.amazon.device.ads.internal.HouseAdsLogger
import com.amazon.device.ads.model.AdFormat
import com.amazon.device.ads.model.HouseAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import n4.a_2

class AdMobHouseBannerAd(
    private val sdk: HouseAdsSdk,
    private val placementId: String,
    private val format: AdFormat,
    private val price: Double,
    private val adSize: AdSize,
    private val loadCallback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>,
) : MediationBannerAd {

    /**
     * Assigned only in load, so getView throws UninitializedPropertyAccessException if it is
     * called first.
     */
    private lateinit var bannerView: HouseBannerView
    /**
     * Stays null until onLoaded runs; any impression or click before that is silently dropped by
     * the safe calls.
     */
    private var mediationBannerAdCallback: MediationBannerAdCallback? = null

    override fun getView(): View = bannerView

    fun load(context: Context) {
        HouseAdsLogger.admob(
            a_2.a(-8146955669046L) + placementId + a_2.a(-8254329851446L) + price +
                a_2.a(-8292984557110L) + format + ")"
        )
        bannerView = HouseBannerView(context)
        // The view is sized in pixels from the AdMob size, so it matches the slot that AdMob
        // reserved for it.
        bannerView.layoutParams = ViewGroup.LayoutParams(
            adSize.getWidthInPixels(context),
            adSize.getHeightInPixels(context),
        )

        bannerView.load(
            sdk = sdk,
            placementId = placementId,
            format = format,
            price = price,
            isTestRequest = false,
            onNoFill = { message ->
                HouseAdsLogger.admob(
                    a_2.a(-8507732921910L) + placementId + a_2.a(-8623697038902L) + message + ")"
                )
                loadCallback.onFailure(
                    AdError(
                        1001,
                        message,
                        a_2.a(-8666646711862L),
                    )
                )
            },
            onError = { throwable ->
                HouseAdsLogger.admobWarn(
                    a_2.a(-8851330305590L) + placementId + a_2.a(-8962999455286L) + throwable.message,
                    throwable,
                )
                loadCallback.onFailure(
                    AdError(
                        1002,
                        throwable.message ?: a_2.a(-8980179324470L),
                        a_2.a(-9074668604982L),
                    )
                )
            },
            renderListener = object : HouseBannerView.RenderListener {
                override fun onLoaded(ad: HouseAd) {
                    HouseAdsLogger.admob(
                        a_2.a(-9246467296822L) + ad.adId + a_2.a(-9332366642742L) + ad.placementId + ")"
                    )
                    // AdMob gets the ad only after it has rendered, and the callback it returns is
                    // kept for later events.
                    mediationBannerAdCallback = loadCallback.onSuccess(this@AdMobHouseBannerAd)
                }

                override fun onImpression(ad: HouseAd) {
                    HouseAdsLogger.admob(a_2.a(-9409676054070L) + ad.adId + ")")
                    mediationBannerAdCallback?.reportAdImpression()
                }

                override fun onClick(ad: HouseAd) {
                    HouseAdsLogger.admob(a_2.a(-9525640171062L) + ad.adId + ")")
                    // A click is reported as both a click and an opened ad.
                    mediationBannerAdCallback?.reportAdClicked()
                    mediationBannerAdCallback?.onAdOpened()
                }
            },
        )
    }
}
