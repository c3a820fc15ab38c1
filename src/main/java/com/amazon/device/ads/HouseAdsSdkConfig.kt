/*
 * Immutable SDK settings: the base URL and timeouts, version strings, a test flag, optional
 * lambdas queried while payloads are built, and image cache limits with defaults from the
 * companion.
 */
package com.amazon.device.ads

/**
 * The three provider lambdas default to null, which HouseAdsSdk treats as no value. The
 * nine-argument constructor gives Java callers, who cannot use Kotlin default arguments, a shorter
 * form.
 */
data class HouseAdsSdkConfig(
    val baseUrl: String,
    val connectTimeoutMs: Int,
    val readTimeoutMs: Int,
    val appVersion: String,
    val sdkVersion: String = "1.2.0",
    val testMode: Boolean = false,
    val advertisingIdProvider: (() -> String?)? = null,
    val ipHintProvider: (() -> String?)? = null,
    val countryHintProvider: (() -> String?)? = null,
    val imageDiskCacheMaxAgeSeconds: Long = DEFAULT_IMAGE_DISK_CACHE_MAX_AGE_SECONDS,
    val imageDiskCacheMaxSizeBytes: Long = DEFAULT_IMAGE_DISK_CACHE_MAX_SIZE_BYTES,
    val imageMemoryCacheMaxSizePercent: Double = DEFAULT_IMAGE_MEMORY_CACHE_MAX_SIZE_PERCENT
) {
    /** Builds a config with the default image cache settings. */
    constructor(
        baseUrl: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        appVersion: String,
        sdkVersion: String,
        testMode: Boolean,
        advertisingIdProvider: (() -> String?)?,
        ipHintProvider: (() -> String?)?,
        countryHintProvider: (() -> String?)?
    ) : this(
        baseUrl,
        connectTimeoutMs,
        readTimeoutMs,
        appVersion,
        sdkVersion,
        testMode,
        advertisingIdProvider,
        ipHintProvider,
        countryHintProvider,
        DEFAULT_IMAGE_DISK_CACHE_MAX_AGE_SECONDS,
        DEFAULT_IMAGE_DISK_CACHE_MAX_SIZE_BYTES,
        DEFAULT_IMAGE_MEMORY_CACHE_MAX_SIZE_PERCENT
    )

    /**
     * These constants are shared by the primary constructor's defaults and the nine-argument
     * constructor, so both forms get the same image cache limits.
     */
    companion object {
        // 14 days: 14 × 24 × 60 × 60 = 1,209,600 seconds.
        const val DEFAULT_IMAGE_DISK_CACHE_MAX_AGE_SECONDS = 14L * 24L * 60L * 60L
        // 50 MiB: 50 × 1024 × 1024 = 52,428,800 bytes.
        const val DEFAULT_IMAGE_DISK_CACHE_MAX_SIZE_BYTES = 50L * 1024L * 1024L
        const val DEFAULT_IMAGE_MEMORY_CACHE_MAX_SIZE_PERCENT = 0.03
    }
}
