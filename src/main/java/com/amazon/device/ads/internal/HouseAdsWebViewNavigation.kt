/*
 * Allows a WebView navigation only when the target URL matches the creative asset URL after
 * trimming, scheme normalization and fragment removal; null or blank input on either side is
 * always rejected.
 */
package com.amazon.device.ads.internal

import android.net.Uri

/**
 * Only the creative asset URL itself may load inside the WebView.
 */
internal object HouseAdsWebViewNavigation {
    fun shouldLoadInWebView(url: String?, creativeAssetUrl: String): Boolean {
        val target = normalize(url) ?: return false
        val creative = normalize(creativeAssetUrl) ?: return false
        return target == creative
    }

    private fun normalize(url: String?): String? {
        val raw = url?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // If parsing or rebuilding throws, the trimmed raw string is compared instead.
        return runCatching {
            Uri.parse(raw).normalizeScheme()
                .buildUpon()
                .fragment(null)
                .build()
                .toString()
        }.getOrNull() ?: raw
    }
}
