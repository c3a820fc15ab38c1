/*
 * Holds one mediation event: its type, app and placement, optional identifiers and detail.
 */
package com.amazon.device.ads.mediation.model

data class MediationEvent(
    val type: String,
    val appId: String,
    val placementId: String,
    val networkKey: String?,
    val entryId: String?,
    val advertisingId: String?,
    val detail: String? = null
)
