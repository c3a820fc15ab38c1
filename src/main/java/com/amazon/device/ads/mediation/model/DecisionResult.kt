/*
 * Holds a parsed decision response with its status, refresh settings and waterfall. isFill is true
 * for "fill" in any case, for example "FILL".
 */
package com.amazon.device.ads.mediation.model

data class DecisionResult(
    val status: String,
    val reason: String?,
    val placementId: String?,
    val trackingId: String?,
    val strategy: String?,
    val refreshPolicy: String,
    val refreshIntervalSeconds: Int,
    val waterfall: List<WaterfallEntry>,
) {
    val isFill: Boolean
        get() = status.equals("fill", ignoreCase = true)
}
