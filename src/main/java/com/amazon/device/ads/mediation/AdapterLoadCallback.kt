/*
 * Handles one waterfall entry's load outcome for a mediation session. A fill makes a MediationAd
 * the session's current ad, reports it together with the ad it replaces, and schedules a refresh.
 * A no-fill or error destroys the adapter and tries the entry at index + 1, carrying the failure
 * reason forward. The completed flag and the timeout task are shared by all outcomes of this
 * attempt.
 */
package com.amazon.device.ads.mediation

import com.amazon.device.ads.mediation.internal.LocalCapStore
import com.amazon.device.ads.mediation.model.WaterfallEntry

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class AdapterLoadCallback(
    private val session: MediationSdk.LoadSession,
    private val sdk: MediationSdk,
    private val entry: WaterfallEntry,
    private val request: AdLoadRequest,
    private val adapter: MediationAdapter,
    private val completed: AtomicBoolean,
    private val timeoutTask: AtomicReference<Runnable?>,
    private val trackingId: String?,
    private val entries: List<WaterfallEntry>,
    private val localCapStore: LocalCapStore?,
    private val index: Int,
    private val lastReason: String?,
    private val isRefresh: Boolean,
) : AdapterCallback {
    override fun onLoaded() {
        // A false result from completeAttempt drops this outcome without touching the session or
        // the adapter.
        if (!sdk.completeAttempt(completed, timeoutTask, session, adapter)) return
        // A fill for an inactive session is never wrapped in an ad; its adapter is destroyed
        // instead.
        if (!session.active) {
            sdk.destroyAdapter(adapter)
            return
        }
        sdk.sendEvent(session.context, session.placementId, entry.provider, entry.entryId, "FILL", null)
        val previousAd = session.currentAd
        val ad = MediationAd(request, adapter)
        session.currentAd = ad
        // A session that was paused before the fill arrived pauses the new ad at once, ignoring
        // any exception.
        if (session.paused) {
            runCatching { ad.pause() }
        }
        sdk.postLoaded(session.listener, ad, previousAd)
        sdk.scheduleRefreshIfNeeded(session)
    }

    override fun onNoFill(message: String?) {
        if (!sdk.completeAttempt(completed, timeoutTask, session, adapter)) return
        sdk.destroyAdapter(adapter)
        if (!session.active) return
        // The reason falls back to a fixed text when the adapter gave no message.
        sdk.tryEntryAt(
            session,
            trackingId,
            entries,
            localCapStore,
            index + 1,
            sdk.appendReason(lastReason, entry.provider, message ?: "adapter_no_fill"),
            isRefresh,
        )
    }

    override fun onError(message: String?) {
        if (!sdk.completeAttempt(completed, timeoutTask, session, adapter)) return
        sdk.destroyAdapter(adapter)
        if (!session.active) return
        sdk.tryEntryAt(
            session,
            trackingId,
            entries,
            localCapStore,
            index + 1,
            sdk.appendReason(lastReason, entry.provider, message ?: "adapter_error"),
            isRefresh,
        )
    }

    override fun onClicked() {
        if (!session.active) return
        sdk.sendEvent(session.context, session.placementId, entry.provider, entry.entryId, "CLICK", null)
    }
}
