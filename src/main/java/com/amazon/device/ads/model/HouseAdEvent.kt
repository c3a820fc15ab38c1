/*
 * One event at an app placement; adId, detail and advertisingId may be null.
 */
package com.amazon.device.ads.model

data class HouseAdEvent(
    val appId: String,
    val adId: String?,
    val placementId: String,
    val type: HouseAdEventType,
    val detail: String? = null,
    val advertisingId: String? = null
)
