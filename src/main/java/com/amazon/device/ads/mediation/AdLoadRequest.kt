/*
 * Pairs app and placement identifiers with one waterfall entry, and reads the entry's fields
 * through getters on each access rather than copying them.
 */
package com.amazon.device.ads.mediation

import com.amazon.device.ads.mediation.model.WaterfallEntry

internal class AdLoadRequest(
    val appId: String,
    val placementId: String,
    val advertisingId: String?,
    val trackingId: String?,
    val entry: WaterfallEntry,
) {
    /**
     * A null entry id reads as an empty string.
     */
    val entryId: String get() = entry.entryId.orEmpty()
    val providerKey: String get() = entry.provider
    val format: String? get() = entry.format
    val position: Int get() = entry.position
    val price: Double? get() = entry.price
    val networkId: String? get() = entry.networkId
    val providerPlacementId: String? get() = entry.providerPlacementId
}
