/*
 * Holds one house ad's placement, format, creative, links and display timings, as carried by
 * HouseAdDecision.Fill.
 */
package com.amazon.device.ads.model

data class HouseAd(
    val adId: String,
    val placementId: String,
    val format: AdFormat,
    val creativeType: CreativeType,
    val assetUrl: String,
    val clickUrl: String,
    val backgroundColor: String?,
    val ttlSeconds: Int,
    val bannerRefreshSeconds: Int,
    val closeDelaySeconds: Int,
    val backEnabled: Boolean
)
