/*
 * Shows one full-screen house ad, image or HTML, found in HouseFullscreenRegistry by a token from
 * the launching intent, and reports its lifecycle to the SDK trackers and to the entry's listener.
 * onCreate fills a FrameLayout with either an ImageView loaded by NetworkImageLoader or a WebView
 * loading the asset URL, then layers a close button on top and installs a back handler. The
 * impression flag lives on the registry entry, while the click and dismiss flags live on this
 * activity instance. closeAd and handleShowError both drop the token from the registry and finish,
 * and onDestroy drops it too unless the activity is being recreated for a configuration change.
 */
package com.amazon.device.ads.device.ads

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.amazon.device.ads.HouseAdsSdk
import com.amazon.device.ads.HouseFullscreenRegistry
import com.amazon.device.ads.R
import com.amazon.device.ads.internal.HouseAdsLogger
import com.amazon.device.ads.internal.HouseAdsWebViewConfigurer
import com.amazon.device.ads.internal.HouseAdsWebViewNavigation
import com.amazon.device.ads.model.CreativeType
import com.amazon.device.ads.render.NetworkImageLoader

import n4.StringDecoder

class DTBInterstitialActivity : AppCompatActivity() {

    companion object {
        @JvmField
        val EXTRA_REGISTRY_TOKEN: String = StringDecoder.decode(-20430562135606L)
    }

    /**
     * Bound to the main looper and used only for the delayed reveal of the close button, so
     * onDestroy can cancel that with one call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set once per activity instance, so only the first tap tracks a click and opens a link; later
     * taps do nothing.
     */
    private var clickTracked = false
    /**
     * Gates both the close button and the back handler: true at once when closeDelaySeconds is 0
     * or negative, otherwise set by the delayed task in addCloseButton.
     */
    private var dismissAllowed = false
    /**
     * Kept only so onDestroy can tear the WebView down; it stays null for image ads.
     */
    private var currentWebView: WebView? = null
    private var registryEntry: HouseFullscreenRegistry.Entry? = null
    private lateinit var sdk: HouseAdsSdk
    private lateinit var registryToken: String
    private lateinit var root: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // registryToken is assigned before the early return below, so onDestroy can still read it
        // when no entry is found.
        registryToken = intent.getStringExtra(StringDecoder.decode(-18188589207094L))
            ?: StringDecoder.decode(-18278783520310L)
        // With no entry, the activity finishes without calling any listener, and sdk and root stay
        // uninitialized.
        val entry = HouseFullscreenRegistry.get(registryToken)
        if (entry == null) {
            finish()
            return
        }

        registryEntry = entry
        val ad = entry.ad
        sdk = HouseAdsSdk(entry.config)
        // For example, a delay of 5 leaves dismissAllowed false until the reveal task runs five
        // seconds later.
        dismissAllowed = ad.closeDelaySeconds <= 0

        root = FrameLayout(this).apply {
            setBackgroundColor(parseColor(ad.backgroundColor))
        }
        setContentView(root)

        when (ad.creativeType) {
            CreativeType.IMAGE -> showImage(
                assetUrl = ad.assetUrl,
                clickUrl = ad.clickUrl,
                adId = ad.adId,
                placementId = ad.placementId
            )
            CreativeType.HTML -> showHtml(
                assetUrl = ad.assetUrl,
                fallbackClickUrl = ad.clickUrl,
                adId = ad.adId,
                placementId = ad.placementId
            )
        }

        // Added after the creative, so the button sits above the ImageView or WebView in the
        // FrameLayout.
        addCloseButton(
            adId = ad.adId,
            placementId = ad.placementId,
            delaySeconds = ad.closeDelaySeconds
        )

        // The callback stays enabled, so it consumes every back press; before the delay ends, or
        // when backEnabled is false, back does nothing.
        onBackPressedDispatcher.addCallback(this) {
            if (ad.backEnabled && dismissAllowed) {
                closeAd(ad.adId, ad.placementId)
            }
        }

        entry.listener?.onOpened()
    }

    /**
     * Posted tasks are cancelled first, so a pending close-button reveal cannot run after
     * destruction.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        currentWebView?.let { webView ->
            webView.stopLoading()
            // A plain client replaces the ad's client, so callbacks during teardown cannot report
            // errors or impressions for a destroyed activity.
            webView.webViewClient = WebViewClient()
            webView.destroy()
        }
        currentWebView = null
        super.onDestroy()
        // On rotation the entry is kept, so the recreated activity finds it again by the same
        // token, and its impression flag stops a second impression.
        if (!isChangingConfigurations) {
            HouseFullscreenRegistry.remove(registryToken)
        }
    }

    /**
     * The click listener is attached only after the bitmap arrives, so taps on an empty or failed
     * image are ignored.
     */
    private fun showImage(
        assetUrl: String,
        clickUrl: String?,
        adId: String,
        placementId: String
    ) {
        HouseAdsLogger.d(
            StringDecoder.decode(-18472057048630L) + assetUrl +
                    StringDecoder.decode(-18613790969398L) + placementId +
                    StringDecoder.decode(-18678215478838L) + adId + ")"
        )
        val imageView = ImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        root.addView(imageView)

        // The callback may run off the main thread, so the success branch hops to the UI thread
        // before touching views; a failure reports through handleShowError and ends the ad.
        NetworkImageLoader.load(
            context = this,
            config = sdk.config,
            url = assetUrl
        ) { result ->
            result
                .onSuccess { bitmap ->
                    runOnUiThread {
                        // An ad closed while its image loaded shows and reports nothing more.
                        if (isFinishing) return@runOnUiThread
                        HouseAdsLogger.d(
                            StringDecoder.decode(-19605928414774L) + bitmap.width +
                                    StringDecoder.decode(-19764842204726L) + bitmap.height +
                                    StringDecoder.decode(-19807791877686L) + placementId +
                                    StringDecoder.decode(-19872216387126L) + adId + ")"
                        )
                        imageView.setImageBitmap(bitmap)
                        imageView.requestLayout()
                        imageView.invalidate()
                        trackImpressionOnce(adId, placementId)
                        imageView.setOnClickListener {
                            onAdClicked(adId, placementId, clickUrl)
                        }
                    }
                }
                .onFailure { error ->
                    if (!isFinishing) handleShowError(
                        adId = adId,
                        placementId = placementId,
                        message = error.message ?: StringDecoder.decode(-19528619003446L),
                        error = error
                    )
                }
        }
    }

    /**
     * impressionTracked and mainFrameLoadFailed are locals captured by the anonymous client, so
     * each call to showHtml keeps its own state.
     */
    private fun showHtml(
        assetUrl: String,
        fallbackClickUrl: String?,
        adId: String,
        placementId: String
    ) {
        var impressionTracked = false
        var mainFrameLoadFailed = false
        val webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            HouseAdsWebViewConfigurer.apply(this)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Subframe requests, such as iframes inside the creative, always load normally
                    // in the WebView.
                    if (request?.isForMainFrame != true) {
                        return false
                    }

                    // Returning true cancels the WebView load because the URL was handled as a
                    // click; returning false lets the WebView load it.
                    return handleHtmlNavigation(
                        targetUrl = request.url?.toString(),
                        assetUrl = assetUrl,
                        fallbackClickUrl = fallbackClickUrl,
                        adId = adId,
                        placementId = placementId
                    )
                }

                // onPageFinished can fire after a failed main-frame load, and it can fire more
                // than once, so both flags are checked before counting the impression.
                override fun onPageFinished(view: WebView?, url: String?) {
                    if (mainFrameLoadFailed || impressionTracked) {
                        return
                    }
                    impressionTracked = true
                    trackImpressionOnce(adId, placementId)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // Only the first main-frame failure is reported; subresource errors and
                    // repeats are ignored, because handleShowError already finishes the activity.
                    if (request?.isForMainFrame != true || mainFrameLoadFailed) {
                        return
                    }
                    mainFrameLoadFailed = true
                    handleShowError(
                        adId = adId,
                        placementId = placementId,
                        message = StringDecoder.decode(-20593770892854L) +
                                "${error?.errorCode ?: 0}:${error?.description ?: StringDecoder.decode(-20666785336886L)}"
                    )
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    if (request?.isForMainFrame != true || mainFrameLoadFailed) {
                        return
                    }
                    mainFrameLoadFailed = true
                    handleShowError(
                        adId = adId,
                        placementId = placementId,
                        message = StringDecoder.decode(-20520756448822L) +
                                "${errorResponse?.statusCode ?: 0}"
                    )
                }
            }
            // Loading starts inside apply, after the client is set, so the first page's callbacks
            // reach this client.
            loadUrl(assetUrl)
        }

        currentWebView = webView
        root.addView(webView)
    }

    /**
     * URLs that HouseAdsWebViewNavigation keeps inside the creative load in place; any other
     * main-frame URL counts as a click, and a null target falls back to fallbackClickUrl.
     */
    private fun handleHtmlNavigation(
        targetUrl: String?,
        assetUrl: String,
        fallbackClickUrl: String?,
        adId: String,
        placementId: String
    ): Boolean {
        if (HouseAdsWebViewNavigation.shouldLoadInWebView(targetUrl, assetUrl)) {
            return false
        }
        onAdClicked(adId, placementId, targetUrl ?: fallbackClickUrl)
        return true
    }

    /**
     * The flag is on the registry entry, so at most one impression is tracked per entry, across
     * both creative types and across recreation.
     */
    private fun trackImpressionOnce(adId: String, placementId: String) {
        val entry = registryEntry ?: return
        // compareAndSet lets only the caller that flips false to true track the impression and
        // notify the listener.
        if (entry.impressionTracked.compareAndSet(false, true)) {
            sdk.trackImpression(this, adId, placementId)
            entry.listener?.onImpression()
        }
    }

    /**
     * Ends the ad on a load failure: logs a warning, tracks the error, tells the listener, drops
     * the registry entry and finishes. onClosed is not called on this path.
     */
    private fun handleShowError(
        adId: String,
        placementId: String,
        message: String,
        error: Throwable? = null
    ) {
        HouseAdsLogger.w(
            StringDecoder.decode(-18789884628534L) + placementId +
                    StringDecoder.decode(-18953093385782L) + adId +
                    StringDecoder.decode(-18987453124150L) + message,
            error
        )
        sdk.trackError(this, placementId, message, adId)
        registryEntry?.listener?.onShowError(message)
        HouseFullscreenRegistry.remove(registryToken)
        finish()
    }

    /**
     * Tracking and the listener run before the link opens, so a click is counted even when
     * openExternal finds no URL or no app to open it.
     */
    private fun onAdClicked(adId: String, placementId: String, targetUrl: String?) {
        if (clickTracked) {
            return
        }
        clickTracked = true
        sdk.trackClick(this, adId, placementId)
        registryEntry?.listener?.onClick()
        openExternal(targetUrl)
    }

    /**
     * With a delay of 3, the button starts invisible, transparent and disabled, then after 3000 ms
     * it becomes visible and enabled and fades to full opacity over 150 ms.
     */
    private fun addCloseButton(adId: String, placementId: String, delaySeconds: Int) {
        val closeButton = AppCompatImageButton(this).apply {
            setImageResource(R.drawable.house_ads_ic_close)
            contentDescription = getString(R.string.house_ads_close)

            // Sizes scale by screen density: at density 2.0, 40 gives 80 px, the padding of 5
            // gives 10 px, and the margin of 24 gives 48 px.
            val sizePx = (40 * resources.displayMetrics.density).toInt()
            layoutParams = FrameLayout.LayoutParams(
                sizePx,
                sizePx
            )

            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor(StringDecoder.decode(-19081942404662L)))
            }

            scaleType = ImageView.ScaleType.CENTER
            val padPx = (5 * resources.displayMetrics.density).toInt()
            setPadding(padPx, padPx, padPx, padPx)
            elevation = 6 * resources.displayMetrics.density
            setOnClickListener {
                closeAd(adId = adId, placementId = placementId)
            }
            alpha = if (dismissAllowed) {
                1f
            } else {
                0f
            }
            isEnabled = dismissAllowed
            visibility = if (dismissAllowed) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }

        // addView applies these wrap-content params, which pin the button to the top end corner.
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.END
        )
        val marginPx = (24 * resources.displayMetrics.density).toInt()
        layoutParams.topMargin = marginPx
        layoutParams.marginEnd = marginPx
        root.addView(closeButton, layoutParams)

        // Keep the dismiss control clear of the current window insets.
        ViewCompat.setOnApplyWindowInsetsListener(closeButton) { view, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val lp = view.layoutParams as FrameLayout.LayoutParams
            // Margins are rebuilt from marginPx on each inset pass rather than added to the old
            // value. At density 2.0 with a 63 px status bar, topMargin becomes 48 + 63 = 111.
            lp.topMargin = marginPx + bars.top
            lp.marginEnd = marginPx + bars.right
            view.layoutParams = lp
            insets
        }
        // Requests an inset pass, so the listener runs even if insets were already dispatched
        // before it was attached.
        ViewCompat.requestApplyInsets(closeButton)

        if (!dismissAllowed && delaySeconds > 0) {
            mainHandler.postDelayed({
                dismissAllowed = true
                closeButton.apply {
                    visibility = View.VISIBLE
                    isEnabled = true
                    animate().alpha(1f).setDuration(150L).start()
                }
            }, delaySeconds * 1_000L)
        }
    }

    /**
     * Called from the close button and from back, only once dismissAllowed is true; it reports the
     * close to both the tracker and the listener before ending the activity.
     */
    private fun closeAd(adId: String, placementId: String) {
        sdk.trackClose(this, adId, placementId)
        registryEntry?.listener?.onClosed()
        HouseFullscreenRegistry.remove(registryToken)
        finish()
    }

    private fun openExternal(url: String?) {
        if (url.isNullOrBlank()) return
        // Builds an Intent from the StringDecoder action string and the parsed URL; a null or
        // blank URL returned above, so nothing starts.
        val intent = Intent(StringDecoder.decode(-19300985736758L), Uri.parse(url))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app opens the link: the ad stays as it is.
        }
    }

    /**
     * A null value uses the StringDecoder default string, and any string Color.parseColor rejects
     * gives black instead of throwing.
     */
    private fun parseColor(value: String?): Int {
        return runCatching {
            Color.parseColor(value ?: StringDecoder.decode(-19416949853750L))
        }.getOrDefault(Color.BLACK)
    }
}
