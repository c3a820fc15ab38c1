/*
 * Loads one interstitial ahead of time and later launches it in DTBInterstitialActivity. preload
 * asks the SDK for an ad and keeps a Fill as the single prepared slot. It reports no-fill or
 * failure through the optional callbacks, and failures are also tracked. show takes the slot,
 * drops the ad if its TTL has passed, and registers it in HouseFullscreenRegistry. It then starts
 * the activity with only the registry token as an extra.
 */
package com.amazon.device.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import com.amazon.device.ads.device.ads.DTBInterstitialActivity
import com.amazon.device.ads.model.AdFormat
import com.amazon.device.ads.model.HouseAd
import com.amazon.device.ads.model.HouseAdDecision

import java.util.concurrent.atomic.AtomicReference

import n4.a_2

class HouseInterstitialController(
    private val sdk: HouseAdsSdk,
) {
    private val prepared = AtomicReference<PreparedInterstitial?>(null)

    fun preload(
        context: Context,
        placementId: String,
        price: Double,
        onNoFill: ((String) -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null,
        onLoaded: (() -> Unit)? = null,
    ) {
        sdk.requestAd(context, placementId, AdFormat.INTERSTITIAL, price) { result ->
            result.onSuccess {
                 when (it) {
                    is HouseAdDecision.Fill -> {
                        // A new fill replaces any ad already prepared, and the load time is
                        // stamped on the elapsed-time clock.
                        prepared.set(PreparedInterstitial(it.ad, SystemClock.elapsedRealtime()))
                        onLoaded?.invoke()
                    }
                    is HouseAdDecision.NoFill -> onNoFill?.invoke(it.reason)
                }
            }.onFailure {
                sdk.trackError(
                    context,
                    placementId,
                    it.message ?: a_2.a(-10401813499446L),
                )
                onError?.invoke(it)
            }
        }
    }

    fun show(
        context: Context,
        listener: HouseInterstitialLifecycleListener? = null,
    ): Boolean {
        // getAndSet empties the slot, so a prepared ad is shown at most once, even if it turns out
        // to be expired.
        val prepared = prepared.getAndSet(null) ?: return false
        // The TTL is raised to at least one second. An ad loaded at 5000 ms with ttlSeconds 30
        // expires at 35000 ms, and one with ttlSeconds 0 expires at 6000 ms.
        val expiresAtElapsedMs = prepared.loadedAtElapsedMs + prepared.ad.ttlSeconds.coerceAtLeast(1) * 1_000L
        if (SystemClock.elapsedRealtime() >= expiresAtElapsedMs) return false

        val registryToken = HouseFullscreenRegistry.register(
            HouseFullscreenRegistry.Entry(
                ad = prepared.ad,
                config = sdk.config,
                listener = listener,
            )
        )
        val intent = Intent(context, DTBInterstitialActivity::class.java)
            .putExtra(a_2.a(-10191360101942L), registryToken)
            .apply {
                // Starting an activity from a non-Activity context needs the new-task flag.
                if (context !is Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }

        // If the launch throws, the registry entry is removed before the exception is rethrown.
        return try { context.startActivity(intent); true } catch (e: Throwable) { HouseFullscreenRegistry.remove(registryToken); throw e }
    }

    private data class PreparedInterstitial(
        val ad: HouseAd,
        val loadedAtElapsedMs: Long,
    )
}
