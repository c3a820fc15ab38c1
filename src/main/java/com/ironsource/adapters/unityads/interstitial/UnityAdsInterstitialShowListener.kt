/*
 * Turns each Unity Ads interstitial show event into the matching mediation callback and logs it.
 * Start becomes opened, click becomes clicked and completion becomes closed. A failure becomes a
 * show failure that carries the Unity Ads code and message.
 */
package com.ironsource.adapters.unityads.interstitial

import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.logger.IronLog
import com.unity3d.ads.InterstitialAd
import com.unity3d.ads.InterstitialShowListener
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAdsError

class UnityAdsInterstitialShowListener(
    private val listener: InterstitialAdListener
) : InterstitialShowListener {

    override fun onStarted(unityAd: InterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onClicked(unityAd: InterstitialAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    /**
     * The finish state is not inspected, so every way a show ends is reported as a plain close.
     */
    override fun onCompleted(unityAd: InterstitialAd, state: ShowFinishState) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }

    override fun onFailed(unityAd: InterstitialAd, error: UnityAdsError) {
        IronLog.ADAPTER_CALLBACK.error(
            String.format(
                "Failed to show, errorCode = %s, errorMessage = %s",
                error.code,
                error.message ?: ""
            )
        )
        // A null message is passed as an empty string, the same text that was logged above.
        listener.onAdShowFailed(error.code, error.message ?: "")
    }
}
