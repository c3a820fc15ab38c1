/*
 * One waterfall entry: provider, optional ids and price, a position, and a nullable cap count
 * whose period defaults to DAY.
 */
package com.amazon.device.ads.mediation.model

data class WaterfallEntry(
    val provider: String,
    val networkId: String?,
    val entryId: String?,
    val format: String?,
    val providerPlacementId: String?,
    val price: Double?,
    val position: Int,
    val capCount: Int? = null,
    val capPeriod: CapPeriod = CapPeriod.DAY
)
