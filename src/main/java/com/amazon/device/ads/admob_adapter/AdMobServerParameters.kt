/*
 * Carries the parsed settings; only baseUrl and format may be null, and the parser defaults the
 * rest.
 */
package com.amazon.device.ads.admob_adapter

import com.amazon.device.ads.model.AdFormat

data class AdMobServerParameters(
    val baseUrl: String?,
    val placementId: String,
    val format: AdFormat?,
    val price: Double,
    val appVersion: String,
    val connectTimeoutMs: Int,
    val readTimeoutMs: Int
)
