/*
 * A WebViewClient for a banner creative that turns WebView page events into ad lifecycle callbacks
 * and tracking. It shares atomic flags with HouseBannerView for load-failed, tracked and
 * click-tracked state. Main-frame errors go through HouseBannerView.failMainFrameLoad. A finished
 * page reports load and impression only if no failure was recorded and the load token and ad still
 * match the banner. Main-frame navigations leaving the creative are counted as one click and
 * handed to the banner to open externally.
 */
package com.amazon.device.ads

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.amazon.device.ads.internal.HouseAdsWebViewNavigation
import com.amazon.device.ads.model.HouseAd

import java.util.concurrent.atomic.AtomicReference

import n4.a_2

/**
 * The flags are passed in from outside, so the same state can be read by the banner, and loadToken
 * ties this client to one load attempt.
 */
class HouseBannerViewRenderHtmlWebViewClosure1x1 internal constructor(
    private val ad: HouseAd,
    private val clickTracked: AtomicReference<Boolean?>,
    private val sdk: HouseAdsSdk,
    private val webView: WebView,
    private val renderListener: HouseBannerView.RenderListener?,
    private val bannerView: HouseBannerView,
    private val mainFrameFailed: AtomicReference<Boolean?>,
    private val loadToken: Long,
    private val onError: (String) -> Unit,
    private val tracked: AtomicReference<Boolean?>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
         // Reports load and impression once, and only for the load that is still current.
         if (mainFrameFailed.get() != true && tracked.get() != true && loadToken == bannerView.activeLoadToken && bannerView.currentAd === ad) {
            // The flag is set before the callbacks run, so a repeated onPageFinished for the same
            // load cannot report a second load or impression.
            tracked.set(true)
            renderListener?.onLoaded(ad)
            sdk.trackImpression(webView.context, ad.adId, ad.placementId)
            renderListener?.onImpression(ad)
         }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Errors for subresources such as images or scripts are ignored, and only a failed main
        // document fails the ad.
        if (request?.isForMainFrame == true) {
            // The reason string holds the WebView error code, or 0 when the error is null,
            // followed by its description.
            HouseBannerView.failMainFrameLoad(mainFrameFailed, sdk, bannerView, ad, loadToken, onError, "${a_2.a(-854101200438L)}${error?.errorCode ?: 0}:${error?.description ?: a_2.a(-927115644470L)}")
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, response: WebResourceResponse?) {
        // The HTTP status code is reported, or 0 when no response object is given.
        if (request?.isForMainFrame == true) {
            HouseBannerView.failMainFrameLoad(mainFrameFailed, sdk, bannerView, ad, loadToken, onError, "${a_2.a(-781086756406L)}${response?.statusCode ?: 0}")
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // Returning false lets the WebView load the URL itself, which covers subframe requests and
        // null requests.
        if (request == null || !request.isForMainFrame) return false
        // Main-frame navigations away from the creative count as a click and open externally.
        if (!HouseAdsWebViewNavigation.shouldLoadInWebView(request.url?.toString(), ad.assetUrl)) {
             // After the first click, later outbound navigations are still blocked but are not
             // tracked or reported again.
             if (clickTracked.get() == true) return true
            clickTracked.set(true)
            sdk.trackClick(webView.context, ad.adId, ad.placementId)
            renderListener?.onClick(ad)
            // When the request has no URL, the ad's own click URL is opened instead.
            bannerView.openExternal(request.url?.toString() ?: ad.clickUrl)
            return true
        }
        return false
    }
}
