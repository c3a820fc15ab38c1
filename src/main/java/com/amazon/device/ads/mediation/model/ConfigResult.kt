/*
 * Holds a parsed config response: its status and optional reason, refresh timing, and waterfall
 * entries. isOk matches status "ok" in any case.
 */
package com.amazon.device.ads.mediation.model

data class ConfigResult(
    val status: String,
    val reason: String?,
    val appId: String?,
    val placementId: String?,
    val strategy: String?,
    val refreshAfterSeconds: Int,
    val refreshPolicy: String,
    val refreshIntervalSeconds: Int,
    val entries: List<WaterfallEntry>,
) {
    val isOk: Boolean
        get() = status.equals("ok", ignoreCase = true)
}
