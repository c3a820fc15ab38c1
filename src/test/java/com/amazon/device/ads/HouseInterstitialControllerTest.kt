package com.amazon.device.ads

import com.amazon.device.ads.device.ads.DTBInterstitialActivity
import com.amazon.device.ads.model.AdFormat
import com.amazon.device.ads.model.CreativeType
import com.amazon.device.ads.model.HouseAd
import com.evvetia.tv.remote.control.sonysmart.TvSupport
import java.net.MalformedURLException
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HouseInterstitialControllerTest {

    private val config = HouseAdsSdkConfig(
        baseUrl = "http://127.0.0.1:18091",
        connectTimeoutMs = 1000,
        readTimeoutMs = 1000,
        appVersion = "1.0",
    )

    @Test
    fun preloadReachesOnErrorWhereTheRequestStopsAndShowHasNothingToShow() {
        val controller = HouseInterstitialController(HouseAdsSdk(config))
        var outcome: Throwable? = null
        controller.preload(TvSupport.context(), "interstitial_main", 1.0, onNoFill = { }, onError = { outcome = it })
        TvSupport.waitFor { outcome != null }
        // the request's path is a hidden string: with the stand-in decoder the URL is no URL
        assertTrue(outcome is MalformedURLException)
        assertFalse(controller.show(TvSupport.context()))
    }

    @Test
    fun theInterstitialFinishesAtOnceWhenItFindsNoEntry() {
        val ad = HouseAd("ad-1", "interstitial_main", AdFormat.INTERSTITIAL, CreativeType.IMAGE,
            "http://127.0.0.1:18091/ad.png", "http://127.0.0.1:18091/click", null, 60, 0, 0, true)
        val token = HouseFullscreenRegistry.register(HouseFullscreenRegistry.Entry(ad, config, null))
        val intent = android.content.Intent(TvSupport.context(), DTBInterstitialActivity::class.java)
            .putExtra(DTBInterstitialActivity.EXTRA_REGISTRY_TOKEN, token)
        val activity = Robolectric.buildActivity(DTBInterstitialActivity::class.java, intent).setup().get()
        // it reads the token under another hidden name than the one it publishes
        assertTrue(activity.isFinishing)
    }
}
