/*
 * Holds immutable mediation SDK settings that can be created only through Builder. Each setter
 * normalizes its input and returns the same Builder for chaining, and build copies the current
 * values into a new config. Any value that is never set keeps the Builder's default.
 */
package com.amazon.device.ads.mediation

public class MediationSdkConfig private constructor(
    public val baseUrl: String,
    public val mode: MediationMode,
    public val connectTimeoutMs: Int,
    public val readTimeoutMs: Int,
    public val appVersion: String,
    public val sdkVersion: String,
    public val testMode: Boolean,
    public val appIdOverride: String?,
    public val advertisingIdProvider: AdvertisingIdProvider?,
) {
    public class Builder {
        private var baseUrl: String = "http://10.0.2.2:8090"
        private var mode: MediationMode = MediationMode.REALTIME
        private var connectTimeoutMs: Int = 5_000
        private var readTimeoutMs: Int = 10_000
        private var appVersion: String = "unknown"
        private var sdkVersion: String = "0.1.2"
        private var testMode: Boolean = false
        private var appIdOverride: String? = null
        private var advertisingIdProvider: AdvertisingIdProvider? = null

        public fun baseUrl(value: String): Builder = apply { baseUrl = value.removeSuffix("/") }
        public fun mode(value: MediationMode): Builder = apply { mode = value }
        /**
         * Values under 1000 are raised to 1000, so 200 becomes 1000; there is no upper bound.
         */
        public fun connectTimeoutMs(value: Int): Builder = apply { connectTimeoutMs = value.coerceAtLeast(1_000) }
        public fun readTimeoutMs(value: Int): Builder = apply { readTimeoutMs = value.coerceAtLeast(1_000) }
        /**
         * Blank input, including whitespace only, resets the value to the default instead of
         * storing it.
         */
        public fun appVersion(value: String): Builder = apply { appVersion = value.ifBlank { "unknown" } }
        public fun sdkVersion(value: String): Builder = apply { sdkVersion = value.ifBlank { "0.1.2" } }
        public fun testMode(testMode: Boolean): Builder = apply { this.testMode = testMode }
        /**
         * Stores the trimmed value, or null for null or blank input, so "  " and null both clear
         * the override.
         */
        public fun appIdOverride(value: String?): Builder = apply { appIdOverride = value?.trim()?.takeIf { it.isNotBlank() } }
        public fun advertisingIdProvider(advertisingIdProvider: AdvertisingIdProvider?): Builder =
            apply { this.advertisingIdProvider = advertisingIdProvider }

        public fun build(): MediationSdkConfig =
            MediationSdkConfig(
                baseUrl = baseUrl.removeSuffix("/"),
                mode = mode,
                connectTimeoutMs = connectTimeoutMs,
                readTimeoutMs = readTimeoutMs,
                appVersion = appVersion,
                sdkVersion = sdkVersion,
                testMode = testMode,
                appIdOverride = appIdOverride,
                advertisingIdProvider = advertisingIdProvider,
            )
    }
}
