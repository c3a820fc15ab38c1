/*
 * Chooses a banner format from the requested AdMob size when the server gives none.
 */
package com.amazon.device.ads.admob_adapter

import com.amazon.device.ads.model.AdFormat
import com.google.android.gms.ads.AdSize

internal object AdMobAdFormatResolver {
    fun fromBannerSize(adSize: AdSize): AdFormat = when {
        // Sizes of 300x250 and up give MEDIUM_RECTANGLE, 320x100 gives LARGE_BANNER and 320x50
        // gives BANNER.
        adSize.width >= 300 && adSize.height >= 250 -> AdFormat.MEDIUM_RECTANGLE
        adSize.height >= 100 -> AdFormat.LARGE_BANNER
        else -> AdFormat.BANNER
    }
}
