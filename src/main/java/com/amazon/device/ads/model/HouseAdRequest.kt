/*
 * Asks for a house ad at one placement and format, with price, locale and version context; the
 * three trailing hints default to null.
 */
package com.amazon.device.ads.model

data class HouseAdRequest(
    val appId: String,
    val placementId: String,
    val format: AdFormat,
    val requestedPrice: Double,
    val price: Double,
    val locale: String,
    val appVersion: String,
    val sdkVersion: String,
    val installId: String,
    val test: Boolean,
    val advertisingId: String? = null,
    val ipHint: String? = null,
    val countryHint: String? = null
)
