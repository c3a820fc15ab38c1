/*
 * Mediates ad loads for one app and placement at a time. Each loadAd call is rate-limited per
 * placement, replaces any earlier session for that placement, and then gets a waterfall either
 * from a live decision call or from a cached config. It tries the waterfall's entries in order
 * through the registered adapter factories. Every adapter attempt runs on the main looper under a
 * timeout, and a failure, exception or timeout moves on to the next entry, while running past the
 * end reports no fill. Each LoadSession holds the mutable state (current ad, refresh policy and
 * interval, in-flight adapters, pending refresh), and listener results are always posted to the
 * main thread.
 */
package com.amazon.device.ads.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.amazon.device.ads.mediation.internal.AdvertisingIdCache
import com.amazon.device.ads.mediation.internal.LocalCapStore
import com.amazon.device.ads.mediation.internal.MediationRepository
import com.amazon.device.ads.mediation.model.ConfigResult
import com.amazon.device.ads.mediation.model.MediationEvent
import com.amazon.device.ads.mediation.model.MediationRequest
import com.amazon.device.ads.mediation.model.WaterfallEntry
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * With no argument, the configuration comes from a default builder, and the repository below is
 * built from that same configuration.
 */
class MediationSdk(private val config: MediationSdkConfig = MediationSdkConfig.Builder().build()) {
    private val repository = MediationRepository(config)
    /**
     * Keys are normalized with trim and uppercase, so registering " net_a " and looking up "NET_A"
     * reach the same factory, and registering a key again replaces the older factory.
     */
    private val adapterFactories = ConcurrentHashMap<String, MediationAdapterFactory>()
    /**
     * Keyed by cacheKey and read only on the CACHED path. An entry stays after expiry, so a failed
     * fetch can still fall back to it.
     */
    private val configCache = ConcurrentHashMap<String, CachedConfig>()
    private val sessions = ConcurrentHashMap<String, LoadSession>()
    /**
     * Holds the last non-blank format seen for each placement key. Until a response supplies one,
     * the rate limiter gets null and uses the default interval.
     */
    private val placementFormats = ConcurrentHashMap<String, String>()
    private val requestRateLimiter = RequestRateLimiter()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun register(providerKey: String, factory: MediationAdapterFactory) {
        adapterFactories[normalizeProviderKey(providerKey)] = factory
    }

    fun unregister(providerKey: String) {
        adapterFactories.remove(normalizeProviderKey(providerKey))
    }

    fun clearAdapters() {
        adapterFactories.clear()
    }

    fun loadAd(context: Context, placementId: String, listener: MediationLoadListener) {
        val appId = resolveAppId(context)
        val advertisingId = resolveAdvertisingId(context)
        val key = cacheKey(appId, placementId)
        // For an interstitial whose last request was at 1000 ms, a call at 2500 ms waits 1500 ms
        // and reports no fill with "rate_limited:1500ms". The check comes before the old session
        // is destroyed, so a throttled call leaves the existing session running.
        val waitMs = requestRateLimiter.acquire(key, placementFormats[key])
        if (waitMs > 0L) {
            postNoFill(listener, "rate_limited:${waitMs}ms")
            return
        }

        // Destroying the old session clears its active flag. That makes any of its pending
        // repository or adapter callbacks return early instead of reaching the new listener.
        sessions.remove(key)?.destroy()

        val session = LoadSession(
            context = context,
            appId = appId,
            placementId = placementId,
            advertisingId = advertisingId,
            listener = listener
        )
        sessions[key] = session

        when (config.mode) {
            MediationMode.REALTIME -> loadRealtime(session, refresh = false)
            // Passing allowCachedFallback=false means a cache whose entries are all capped still
            // leads to a fresh fetch, not an immediate cap_reached.
            MediationMode.CACHED -> loadCached(session, refresh = false, allowCachedFallback = false)
        }
    }

    fun pause() {
        sessions.values.forEach { session ->
            session.paused = true
            // The pending refresh is cancelled here and only re-armed by resume(). Exceptions from
            // adapter or ad pause calls are swallowed so one bad adapter cannot stop the loop.
            cancelRefresh(session)
            session.loadingAdapters.forEach { runCatching { it.pause() } }
            session.currentAd?.let { runCatching { it.pause() } }
        }
    }

    fun resume() {
        sessions.values.forEach { session ->
            session.paused = false
            session.loadingAdapters.forEach { runCatching { it.resume() } }
            session.currentAd?.let { runCatching { it.resume() } }
            // Re-arms refresh only when scheduleRefreshIfNeeded's conditions hold, so a paused
            // session without a displayed ad stays idle.
            scheduleRefreshIfNeeded(session)
        }
    }

    /**
     * Each session is marked inactive and releases its adapters and current ad before the map is
     * emptied.
     */
    fun destroy() {
        sessions.values.forEach { it.destroy() }
        sessions.clear()
    }

    fun reportImpression(context: Context, ad: MediationAd) {
        sendEvent(context, ad.request.placementId, ad.providerKey, ad.entryId, "IMPRESSION", null)
    }

    fun reportClick(context: Context, ad: MediationAd) {
        sendEvent(context, ad.request.placementId, ad.providerKey, ad.entryId, "CLICK", null)
    }

    fun reportError(context: Context, placementId: String, providerKey: String?, entryId: String?, detail: String?) {
        sendEvent(context, placementId, providerKey, entryId, "ERROR", detail)
    }

    fun resetLocalCaps(context: Context) {
        // A fresh store is built on the application context, so clearing caps holds no reference
        // to an activity.
        LocalCapStore(context.applicationContext).clearAll()
    }

    private fun loadCached(
        session: LoadSession,
        refresh: Boolean,
        allowCachedFallback: Boolean
    ) {
        // The store is created per call from the session's context and counts attempts per app,
        // placement, advertising id and entry.
        val store = LocalCapStore(session.context)
        val cached = configCache[cacheKey(session.appId, session.placementId)]
        // A cached config is used only while unexpired, and only its entries still under their
        // local cap are tried.
        if (cached != null && !cached.isExpired()) {
            val allowed = cached.result.entries.filter {
                store.isUnderCap(session.appId, session.placementId, session.advertisingId, it)
            }
            if (allowed.isNotEmpty()) {
                session.refreshPolicy = cached.result.refreshPolicy
                session.refreshIntervalSeconds = cached.result.refreshIntervalSeconds
                rememberPlacementFormat(session, allowed)
                tryEntries(session, trackingId = null, entries = allowed, localStore = store, refresh = refresh)
                return
            }

            // This flag is true only on the recursive call made right after a fresh fetch, so
            // freshly fetched entries that are all capped end in cap_reached rather than another
            // fetch.
            if (allowCachedFallback) {
                handleNoFill(session, refresh, "cap_reached")
                return
            }
        }

        // The callback may arrive after the session was replaced or destroyed, and the active
        // check then drops the result.
        repository.config(session.appId, session.placementId) { result ->
            if (!session.active) return@config

            result.fold(
                onSuccess = { fresh ->
                    session.refreshPolicy = fresh.refreshPolicy
                    session.refreshIntervalSeconds = fresh.refreshIntervalSeconds
                    if (!fresh.isOk || fresh.entries.isEmpty()) {
                        // Refresh policy and interval are applied before this check, so even a
                        // no-fill config changes when and whether the next refresh runs.
                        handleNoFill(session, refresh, fresh.reason ?: "no_active_entries")
                        return@fold
                    }
                    rememberPlacementFormat(session, fresh.entries)
                    configCache[cacheKey(session.appId, session.placementId)] = CachedConfig(fresh)
                    loadCached(session, refresh = refresh, allowCachedFallback = true)
                },
                onFailure = { error ->
                    // On a failed fetch, fall back to any previously cached waterfall, expired or not.
                    if (cached != null && cached.result.entries.isNotEmpty()) {
                        // This fallback does not update the refresh policy or the remembered
                        // format; the session keeps whatever values it already had.
                        val allowed = cached.result.entries.filter {
                            store.isUnderCap(session.appId, session.placementId, session.advertisingId, it)
                        }
                        if (allowed.isNotEmpty()) {
                            tryEntries(session, trackingId = null, entries = allowed, localStore = store, refresh = refresh)
                        } else {
                            handleNoFill(session, refresh, "cap_reached")
                        }
                    } else {
                        // An error reaches the listener only when there was no cached waterfall at
                        // all; with a cached but fully capped one, the result is cap_reached.
                        handleError(session, refresh, error)
                    }
                }
            )
        }
    }

    private fun loadRealtime(session: LoadSession, refresh: Boolean) {
        // Realtime mode passes no local store, so caps are not counted on the device. Each entry
        // instead needs an entryId that is reported through repository.attempt.
        val decideRequest = request(session.appId, session.placementId, session.advertisingId)
        repository.decide(session.context, decideRequest) { result ->
            if (!session.active) return@decide

            result.fold(
                onSuccess = { response ->
                    session.refreshPolicy = response.refreshPolicy
                    session.refreshIntervalSeconds = response.refreshIntervalSeconds
                    rememberPlacementFormat(session, response.waterfall)
                    if (!response.isFill || response.waterfall.isEmpty()) {
                        handleNoFill(session, refresh, response.reason ?: "no_fill")
                        return@fold
                    }
                    tryEntries(
                        session = session,
                        trackingId = response.trackingId,
                        entries = response.waterfall,
                        localStore = null,
                        refresh = refresh
                    )
                },
                onFailure = { error -> handleError(session, refresh, error) }
            )
        }
    }

    private fun tryEntries(
        session: LoadSession,
        trackingId: String?,
        entries: List<WaterfallEntry>,
        localStore: LocalCapStore?,
        refresh: Boolean
    ) {
        tryEntryAt(session, trackingId, entries, localStore, index = 0, reason = null, refresh = refresh)
    }

    /**
     * Walks the waterfall by recursion on index and builds up a reason string as entries are
     * skipped. For entries [A with no factory, B whose factory throws, C], C is tried with reason
     * "A:missing_adapter | B:adapter_factory_exception". If C then times out, the no-fill reason
     * gets " | C:adapter_timeout" appended.
     */
    internal fun tryEntryAt(
        session: LoadSession,
        trackingId: String?,
        entries: List<WaterfallEntry>,
        localStore: LocalCapStore?,
        index: Int,
        reason: String?,
        refresh: Boolean
    ) {
        if (!session.active) return
        if (index >= entries.size) {
            // The reason passed to handleNoFill is the accumulated reason when one exists,
            // otherwise "no_adapter_filled".
            handleNoFill(session, refresh, reason ?: "no_adapter_filled")
            return
        }

        val entry = entries[index]
        val factory = adapterFactories[normalizeProviderKey(entry.provider)]
            ?: return tryEntryAt(session, trackingId, entries, localStore, index + 1, appendReason(reason, entry.provider, "missing_adapter"), refresh)

        // A factory that throws is treated like a missing adapter and is skipped.
        val adapter = runCatching { factory.create() }.getOrNull()
            ?: return tryEntryAt(session, trackingId, entries, localStore, index + 1, appendReason(reason, entry.provider, "adapter_factory_exception"), refresh)

        if (localStore != null) {
            // In cached mode the cap count goes up before the load starts, so every attempt counts
            // toward the cap whether it fills or not.
            localStore.increment(session.appId, session.placementId, session.advertisingId, entry)
            loadAdapter(session, trackingId, entries, localStore, index, entry, adapter, reason, refresh)
            return
        }

        val entryId = entry.entryId
        if (entryId.isNullOrBlank()) {
            tryEntryAt(session, trackingId, entries, localStore, index + 1, appendReason(reason, entry.provider, "missing_entry_id"), refresh)
            return
        }

        // The attempt is reported before the adapter loads, using the tracking id from the
        // decision response.
        repository.attempt(session.appId, session.placementId, entryId, session.advertisingId, trackingId)
        loadAdapter(session, trackingId, entries, localStore, index, entry, adapter, reason, refresh)
    }

    private fun loadAdapter(
        session: LoadSession,
        trackingId: String?,
        entries: List<WaterfallEntry>,
        localStore: LocalCapStore?,
        index: Int,
        entry: WaterfallEntry,
        adapter: MediationAdapter,
        reason: String?,
        refresh: Boolean
    ) {
        val request = AdLoadRequest(
            appId = session.appId,
            placementId = session.placementId,
            advertisingId = session.advertisingId,
            trackingId = trackingId,
            entry = entry
        )
        // Only one of the success callback, the load exception handler and the timeout may win
        // this flag. The losers do nothing, so an entry never advances the waterfall twice.
        val settled = AtomicBoolean(false)
        val timeoutRunnableRef = AtomicReference<Runnable?>()
        // The runnable is stored in a reference because completeAttempt and the callback need the
        // same instance to cancel it with removeCallbacks.
        timeoutRunnableRef.set(Runnable {
            if (settled.compareAndSet(false, true)) {
                session.loadingAdapters.remove(adapter)
                destroyAdapter(adapter)
                if (session.active) {
                    tryEntryAt(
                        session = session,
                        trackingId = trackingId,
                        entries = entries,
                        localStore = localStore,
                        index = index + 1,
                        reason = appendReason(reason, entry.provider, "adapter_timeout"),
                        refresh = refresh
                    )
                }
            }
        })
        // The adapter is registered before the post, so pause, resume and session destroy can
        // reach it even before load() runs.
        session.loadingAdapters.add(adapter)

        val callback = AdapterLoadCallback(
            session, this, entry, request, adapter, settled, timeoutRunnableRef,
            trackingId, entries, localStore, index, reason, refresh
        )

        mainHandler.post {
            // If the session died between posting and running, the attempt is settled and the
            // adapter destroyed without advancing the waterfall.
            if (!session.active) {
                if (completeAttempt(settled, timeoutRunnableRef, session, adapter)) {
                    destroyAdapter(adapter)
                }
                return@post
            }
            // The timeout is armed before load() so that a callback arriving synchronously inside
            // load can cancel it through completeAttempt. Every format currently maps to 30 s.
            mainHandler.postDelayed(timeoutRunnableRef.get()!!, adapterLoadTimeoutMs(entry.format))
            // Only exceptions thrown synchronously by load() are caught here. Their message, or
            // "adapter_exception", becomes this entry's reason.
            runCatching { adapter.load(session.context, request, callback) }
                .onFailure { error ->
                    if (completeAttempt(settled, timeoutRunnableRef, session, adapter)) {
                        destroyAdapter(adapter)
                        if (session.active) {
                            tryEntryAt(
                                session = session,
                                trackingId = trackingId,
                                entries = entries,
                                localStore = localStore,
                                index = index + 1,
                                reason = appendReason(reason, entry.provider, error.message ?: "adapter_exception"),
                                refresh = refresh
                            )
                        }
                    }
                }
        }
    }

    // Settles an attempt exactly once; later callbacks or the timeout see false.
    internal fun completeAttempt(
        settled: AtomicBoolean,
        timeoutRunnableRef: AtomicReference<Runnable?>,
        session: LoadSession,
        adapter: MediationAdapter
    ): Boolean {
        // The timeout runnable is set in loadAdapter before any path can reach here, which makes
        // the non-null assertion hold.
        if (!settled.compareAndSet(false, true)) return false
        mainHandler.removeCallbacks(timeoutRunnableRef.get()!!)
        session.loadingAdapters.remove(adapter)
        return true
    }

    internal fun destroyAdapter(adapter: MediationAdapter) {
        runCatching { adapter.destroy() }
    }

    /**
     * During a refresh while an ad is still shown, a no fill is silent: the listener is not told
     * and the next refresh is scheduled instead.
     */
    private fun handleNoFill(session: LoadSession, refresh: Boolean, reason: String) {
        if (refresh && session.currentAd != null) {
            scheduleRefreshIfNeeded(session)
            return
        }
        postNoFill(session.listener, reason)
    }

    /**
     * Uses the same rule as handleNoFill: refresh failures with a current ad only reschedule, and
     * initial-load errors go to the listener.
     */
    private fun handleError(session: LoadSession, refresh: Boolean, error: Throwable) {
        if (refresh && session.currentAd != null) {
            scheduleRefreshIfNeeded(session)
            return
        }
        postError(session.listener, error)
    }

    internal fun scheduleRefreshIfNeeded(session: LoadSession) {
        // Cancelling first keeps at most one pending refresh per session.
        cancelRefresh(session)
        if (!session.active || session.paused || session.currentAd == null) return

        val currentFormat = session.currentAd?.request?.format
        // Only banner and medium-rectangle formats refresh, and this is judged from the currently
        // shown ad's request format.
        if (!isRefreshable(currentFormat)) return
        if (!session.refreshPolicy.equals("MEDIATION", ignoreCase = true)) return

        val runnable = Runnable {
            // The conditions are checked again when the runnable fires, because pause or destroy
            // may have happened after it was posted.
            if (!session.active || session.paused) return@Runnable
            when (config.mode) {
                MediationMode.REALTIME -> loadRealtime(session, refresh = true)
                MediationMode.CACHED -> loadCached(session, refresh = true, allowCachedFallback = false)
            }
        }
        session.refreshTask = runnable
        // The interval has a floor of 10 seconds: a server value of 5 gives 10000 ms, and 60 gives
        // 60000 ms.
        mainHandler.postDelayed(runnable, session.refreshIntervalSeconds.coerceAtLeast(10) * 1000L)
    }

    private fun cancelRefresh(session: LoadSession) {
        session.refreshTask?.let { mainHandler.removeCallbacks(it) }
        session.refreshTask = null
    }

    private fun isRefreshable(format: String?): Boolean {
        val normalized = format?.trim()?.uppercase()
        return normalized == "BANNER" || normalized == "MEDIUM_RECTANGLE" || normalized == "MREC"
    }

    /**
     * The app id and advertising id are resolved from the given context at send time, not taken
     * from the session that loaded the ad.
     */
    internal fun sendEvent(
        context: Context,
        placementId: String,
        providerKey: String?,
        entryId: String?,
        eventType: String,
        detail: String?
    ) {
        repository.sendEvent(
            MediationEvent(
                type = eventType,
                appId = resolveAppId(context),
                placementId = placementId,
                networkKey = providerKey,
                entryId = entryId,
                advertisingId = resolveAdvertisingId(context),
                detail = detail
            )
        )
    }

    private fun resolveAppId(context: Context): String {
        return (config.appIdOverride ?: context.packageName)
    }

    private fun resolveAdvertisingId(context: Context): String? {
        // A configured provider wins when it returns a value; otherwise the cache is asked, which
        // may return null.
        return config.advertisingIdProvider?.advertisingId ?: AdvertisingIdCache.getOrStart(context)
    }

    private fun request(appId: String, placementId: String, advertisingId: String?): MediationRequest {
        return MediationRequest(
            appId = appId,
            placementId = placementId,
            advertisingId = advertisingId,
            locale = Locale.getDefault().toLanguageTag(),
            appVersion = config.appVersion,
            sdkVersion = config.sdkVersion,
            test = config.testMode
        )
    }

    private fun rememberPlacementFormat(session: LoadSession, entries: List<WaterfallEntry>) {
        // The first entry with a non-blank trimmed format wins. If none has one, the earlier
        // remembered format is kept.
        val format = entries.firstNotNullOfOrNull { entry ->
            entry.format?.trim()?.takeIf { it.isNotEmpty() }
        } ?: return
        session.adFormat = format
        placementFormats[cacheKey(session.appId, session.placementId)] = format
    }

    private fun requestRateLimitMs(format: String?): Long {
        return when (format?.trim()?.uppercase()) {
            "BANNER" -> REQUEST_RATE_LIMIT_BANNER_MS
            "MEDIUM_RECTANGLE", "MREC" -> REQUEST_RATE_LIMIT_MEDIUM_RECTANGLE_MS
            "INTERSTITIAL" -> REQUEST_RATE_LIMIT_INTERSTITIAL_MS
            "REWARDED", "REWARDED_VIDEO" -> REQUEST_RATE_LIMIT_REWARDED_MS
            "APP_OPEN" -> REQUEST_RATE_LIMIT_APP_OPEN_MS
            else -> REQUEST_RATE_LIMIT_DEFAULT_MS
        }
    }

    private fun adapterLoadTimeoutMs(format: String?): Long {
        return when (format?.trim()?.uppercase()) {
            "BANNER" -> ADAPTER_LOAD_TIMEOUT_BANNER_MS
            "MEDIUM_RECTANGLE", "MREC" -> ADAPTER_LOAD_TIMEOUT_MEDIUM_RECTANGLE_MS
            "INTERSTITIAL" -> ADAPTER_LOAD_TIMEOUT_INTERSTITIAL_MS
            "REWARDED", "REWARDED_VIDEO" -> ADAPTER_LOAD_TIMEOUT_REWARDED_MS
            "APP_OPEN" -> ADAPTER_LOAD_TIMEOUT_APP_OPEN_MS
            else -> ADAPTER_LOAD_TIMEOUT_DEFAULT_MS
        }
    }

    /**
     * For app "com.example.app" and placement "home", the key is "com.example.app|home". It is
     * shared by sessions, configs, formats and rate limits.
     */
    private fun cacheKey(appId: String, placementId: String): String = "$appId|$placementId"

    private fun normalizeProviderKey(value: String): String = value.trim().uppercase(Locale.ROOT)

    /**
     * With no previous reason, provider "NET_A" and reason "adapter_timeout" give
     * "NET_A:adapter_timeout". Later reasons are appended with " | ", and a null provider is
     * written as "UNKNOWN".
     */
    internal fun appendReason(previous: String?, provider: String?, reason: String): String {
        val next = "${provider ?: "UNKNOWN"}:$reason"
        return if (previous.isNullOrBlank()) next else "$previous | $next"
    }

    /**
     * The previous ad is destroyed only after the listener has the new one, and not at all when
     * both wrap the same adapter instance.
     */
    internal fun postLoaded(listener: MediationLoadListener, ad: MediationAd, previousAd: MediationAd?) {
        mainHandler.post {
            listener.onLoaded(ad)
            if (previousAd != null && previousAd.adapter !== ad.adapter) {
                previousAd.destroy()
            }
        }
    }

    private fun postNoFill(listener: MediationLoadListener, reason: String?) {
        mainHandler.post { listener.onNoFill(reason) }
    }

    private fun postError(listener: MediationLoadListener, error: Throwable) {
        mainHandler.post { listener.onError(error) }
    }

    internal inner class LoadSession(
        val context: Context,
        val appId: String,
        val placementId: String,
        val advertisingId: String?,
        val listener: MediationLoadListener
    ) {
        /**
         * Cleared only by destroy(). Every asynchronous step checks it before touching the session
         * or its listener.
         */
        var active: Boolean = true
        var paused: Boolean = false
        var currentAd: MediationAd? = null
        /**
         * These defaults hold until a config or decision response overwrites them, so a session
         * starts refreshable every 60 seconds.
         */
        var refreshPolicy: String = "MEDIATION"
        var refreshIntervalSeconds: Int = 60
        var refreshTask: Runnable? = null
        var adFormat: String? = null
        /**
         * A concurrent set, so timeout, callback and destroy paths can remove adapters while pause
         * or resume is iterating.
         */
        val loadingAdapters: MutableSet<MediationAdapter> = ConcurrentHashMap.newKeySet()

        fun destroy() {
            active = false
            cancelRefresh(this)
            // In-flight adapters are destroyed directly. Their settle flags stay unset, so a later
            // timeout can still fire, but it finds the session inactive.
            loadingAdapters.forEach { runCatching { it.destroy() } }
            loadingAdapters.clear()
            currentAd?.destroy()
            currentAd = null
        }
    }

    /**
     * Enforces a minimum gap between loadAd calls per placement key, with the gap chosen from the
     * placement's remembered format.
     */
    private inner class RequestRateLimiter {
        private val lastRequestMs = ConcurrentHashMap<String, Long>()

        fun acquire(key: String, format: String?): Long {
            val intervalMs = requestRateLimitMs(format)
            // The time is read once, so every retry of the loop compares against the same instant.
            val now = SystemClock.elapsedRealtime()
            if (intervalMs <= 0L) {
                lastRequestMs[key] = now
                return 0L
            }

            // Lock-free retry until this request wins the slot or must wait.
            while (true) {
                // With a 1000 ms interval and a previous request at 5000, a call at 5400 returns
                // 600. A call at 6200 has an elapsed time of 1200 and tries to claim the slot.
                val previous = lastRequestMs[key]
                if (previous == null) {
                    // putIfAbsent and replace are compare-and-set steps. If another thread changed
                    // the value first, the loop re-reads it rather than overwriting.
                    if (lastRequestMs.putIfAbsent(key, now) == null) return 0L
                    continue
                }

                val elapsed = now - previous
                val waitMs = intervalMs - elapsed
                if (waitMs > 0L) return waitMs

                if (lastRequestMs.replace(key, previous, now)) return 0L
            }
        }
    }

    /**
     * Expiry is measured from when the config was stored: a refreshAfterSeconds of 300 expires it
     * 300000 ms later on the wall clock.
     */
    private class CachedConfig(val result: ConfigResult) {
        private val expiresAtMs = System.currentTimeMillis() + result.refreshAfterSeconds * 1000L

        fun isExpired(): Boolean {
            return System.currentTimeMillis() >= expiresAtMs
        }
    }

    companion object {
        /**
         * Interstitial, rewarded and app-open requests are spaced 3 s apart; banner,
         * medium-rectangle and unknown formats are spaced 1 s apart.
         */
        private const val REQUEST_RATE_LIMIT_BANNER_MS = 1_000L
        private const val REQUEST_RATE_LIMIT_MEDIUM_RECTANGLE_MS = 1_000L
        private const val REQUEST_RATE_LIMIT_INTERSTITIAL_MS = 3_000L
        private const val REQUEST_RATE_LIMIT_REWARDED_MS = 3_000L
        private const val REQUEST_RATE_LIMIT_APP_OPEN_MS = 3_000L
        private const val REQUEST_RATE_LIMIT_DEFAULT_MS = 1_000L

        /**
         * Every format currently gets the same 30 s adapter load timeout; the per-format split
         * exists only in adapterLoadTimeoutMs.
         */
        private const val ADAPTER_LOAD_TIMEOUT_BANNER_MS = 30_000L
        private const val ADAPTER_LOAD_TIMEOUT_MEDIUM_RECTANGLE_MS = 30_000L
        private const val ADAPTER_LOAD_TIMEOUT_INTERSTITIAL_MS = 30_000L
        private const val ADAPTER_LOAD_TIMEOUT_REWARDED_MS = 30_000L
        private const val ADAPTER_LOAD_TIMEOUT_APP_OPEN_MS = 30_000L
        private const val ADAPTER_LOAD_TIMEOUT_DEFAULT_MS = 30_000L
    }
}
