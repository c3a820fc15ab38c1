/*
 * Hands a Unity Ads interstitial load result to the mediation listener. A non-null ad is stored on
 * the adapter and then reported as a success. Otherwise the failure is logged and forwarded with a
 * mapped error type, code and message.
 */
package com.ironsource.adapters.unityads.interstitial

import com.ironsource.adapters.unityads.UnityAdsAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.logger.IronLog
import com.unity3d.ads.InterstitialAd
import com.unity3d.ads.LoadListener
import com.unity3d.ads.UnityAdsError

import java.lang.ref.WeakReference

class UnityAdsInterstitialLoadListener(
    private val listener: InterstitialAdListener,
    private val adapter: WeakReference<UnityAdsInterstitialAdapter>
) : LoadListener<InterstitialAd> {

    override fun onAdLoaded(ad: InterstitialAd?, error: UnityAdsError?) {
        if (ad != null) {
            IronLog.ADAPTER_CALLBACK.verbose()

            // The adapter is held weakly. If it has been collected, the ad is dropped but success
            // is still reported. Storing comes first, so the adapter already holds the ad when
            // success is reported.
            adapter.get()?.setInterstitialAd(ad)
            listener.onAdLoadSuccess()
        } else {
            // 1000 is reported when Unity Ads gives no error object
            val errorCode = error?.code ?: 1000
            // A missing message becomes an empty string, so the log and the failure call both get
            // non-null text.
            val errorMsg = error?.message ?: ""
            IronLog.ADAPTER_CALLBACK.error(
                String.format(
                    "Failed to load, errorCode = %s, errorMessage = %s",
                    errorCode,
                    errorMsg
                )
            )
            // The error type is derived from the raw error, which may be null, not from the
            // defaulted code.
            listener.onAdLoadFailed(UnityAdsAdapter.getLoadErrorType(error), errorCode, errorMsg)
        }
    }
}
