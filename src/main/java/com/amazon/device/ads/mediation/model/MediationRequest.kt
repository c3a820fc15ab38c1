/*
 * Bundles one request's app, placement, optional advertising id, locale, versions and test flag.
 */
package com.amazon.device.ads.mediation.model

data class MediationRequest(
    val appId: String,
    val placementId: String,
    val advertisingId: String?,
    val locale: String,
    val appVersion: String,
    val sdkVersion: String,
    val test: Boolean
)
