package com.amazon.device.ads.internal

import android.webkit.WebView

/** The settings a creative's WebView needs to load and run an HTML ad. */
internal object HouseAdsWebViewConfigurer {
    fun apply(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
    }
}
