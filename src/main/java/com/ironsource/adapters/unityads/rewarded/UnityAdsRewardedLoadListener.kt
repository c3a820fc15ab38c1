/*
 * Hands a Unity Ads rewarded load result to the mediation listener. A non-null ad is stored on the
 * adapter and then reported as a success. Otherwise the failure is logged and forwarded with a
 * mapped error type, code and message.
 */
package com.ironsource.adapters.unityads.rewarded

import com.ironsource.adapters.unityads.UnityAdsAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.logger.IronLog
import com.unity3d.ads.LoadListener
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.UnityAdsError

import java.lang.ref.WeakReference

class UnityAdsRewardedLoadListener(
    private val listener: RewardedVideoAdListener,
    private val adapter: WeakReference<UnityAdsRewardedAdapter>
) : LoadListener<RewardedAd> {

    override fun onAdLoaded(ad: RewardedAd?, error: UnityAdsError?) {
        if (ad != null) {
            IronLog.ADAPTER_CALLBACK.verbose()

            // Because the adapter reference is weak, a collected adapter means the ad is not kept,
            // yet success is still reported.
            adapter.get()?.setRewardedAd(ad)
            listener.onAdLoadSuccess()
        } else {
            // 1000 is reported when Unity Ads gives no error object
            val errorCode = error?.code ?: 1000
            val errorMsg = error?.message ?: ""
            IronLog.ADAPTER_CALLBACK.error(
                String.format(
                    "Failed to load, errorCode = %s, errorMessage = %s",
                    errorCode,
                    errorMsg
                )
            )
            // The error type is mapped from the original, possibly null error rather than from the
            // defaulted code.
            listener.onAdLoadFailed(UnityAdsAdapter.getLoadErrorType(error), errorCode, errorMsg)
        }
    }
}
