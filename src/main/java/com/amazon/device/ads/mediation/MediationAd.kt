/*
 * Wraps one loaded ad and its adapter, forwarding view, pause, resume and destroy to the adapter,
 * while show reaches the adapter at most once. Every show failure goes to the listener's
 * onShowFailed and also returns false.
 */
package com.amazon.device.ads.mediation

import android.app.Activity
import android.view.View

import java.util.concurrent.atomic.AtomicBoolean

class MediationAd internal constructor(
    internal val request: AdLoadRequest,
    internal val adapter: MediationAdapter,
) {
    /**
     * Set by the first show call whether or not that call succeeds, so a failed show cannot be
     * retried.
     */
    private val showConsumed = AtomicBoolean(false)

    val entryId: String get() = request.entryId
    val providerKey: String get() = request.providerKey
    val networkId: String? get() = request.networkId
    val providerPlacementId: String? get() = request.providerPlacementId
    val trackingId: String? get() = request.trackingId

    fun view(): View? = adapter.view()

    fun show(activity: Activity, listener: MediationShowListener): Boolean {
        if (!showConsumed.compareAndSet(false, true)) {
            listener.onShowFailed("ad_already_consumed")
            return false
        }
        // An adapter exception is reported with its message, or with the exception's simple class
        // name when the message is null.
        val shown = runCatching { adapter.show(activity, listener) }.getOrElse { error ->
            listener.onShowFailed(error.message ?: error.javaClass.simpleName)
            return false
        }
        if (!shown) {
            listener.onShowFailed("adapter_show_rejected")
        }
        return shown
    }

    internal fun pause() = adapter.pause()

    internal fun resume() = adapter.resume()

    fun destroy() = adapter.destroy()
}
