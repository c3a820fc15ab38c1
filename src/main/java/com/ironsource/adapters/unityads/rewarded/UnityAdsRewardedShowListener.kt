/*
 * Turns each Unity Ads rewarded show event into the matching mediation callback and logs it.
 * Unlike the interstitial path, it also forwards the reward event. A failure carries the Unity Ads
 * code and message.
 */
package com.ironsource.adapters.unityads.rewarded

import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.logger.IronLog
import com.unity3d.ads.RewardedAd
import com.unity3d.ads.RewardedShowListener
import com.unity3d.ads.ShowFinishState
import com.unity3d.ads.UnityAdsError

class UnityAdsRewardedShowListener(
    private val listener: RewardedVideoAdListener
) : RewardedShowListener {

    override fun onStarted(unityAd: RewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdOpened()
    }

    override fun onClicked(unityAd: RewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClicked()
    }

    /**
     * The reward is forwarded on its own, apart from the close, in whatever order Unity Ads calls
     * onRewarded and onCompleted.
     */
    override fun onRewarded(rewardedAd: RewardedAd) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdRewarded()
    }

    /**
     * Every finish state leads to the same closed callback. Whether a reward is given depends only
     * on onRewarded.
     */
    override fun onCompleted(unityAd: RewardedAd, state: ShowFinishState) {
        IronLog.ADAPTER_CALLBACK.verbose()
        listener.onAdClosed()
    }

    override fun onFailed(unityAd: RewardedAd, error: UnityAdsError) {
        IronLog.ADAPTER_CALLBACK.error(
            String.format(
                "Failed to show, errorCode = %s, errorMessage = %s",
                error.code,
                error.message ?: ""
            )
        )
        listener.onAdShowFailed(error.code, error.message ?: "")
    }
}
