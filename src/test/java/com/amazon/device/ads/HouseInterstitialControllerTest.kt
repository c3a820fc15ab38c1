/*
 * Robolectric tests of the house-ad code, each building its own HouseAdsSdk from one shared config
 * with 1000 ms timeouts. They cover a preload that ends in onError, error tracking that logs the
 * event without its detail, the parsing of server parameters in two shapes, and an interstitial
 * activity started with a registry token.
 */
package com.amazon.device.ads

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.View
import com.amazon.device.ads.admob_adapter.AdMobServerParameterParser
import com.amazon.device.ads.admob_adapter.AdMobServerParameters
import com.amazon.device.ads.device.ads.DTBInterstitialActivity
import com.amazon.device.ads.model.AdFormat
import com.amazon.device.ads.model.CreativeType
import com.amazon.device.ads.model.HouseAd
import com.evvetia.tv.remote.control.sonysmart.TvSupport
import java.net.MalformedURLException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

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
        // Only onError sets outcome, so a preload ending in onNoFill would leave the condition
        // below never true.
        controller.preload(TvSupport.context(), "interstitial_main", 1.0, onNoFill = { }, onError = { outcome = it })
        TvSupport.waitFor { outcome != null }
        // the request's path is a hidden string: with the stand-in decoder the URL is no URL
        assertTrue(outcome is MalformedURLException)
        // After the failed preload, show is expected to return false.
        assertFalse(controller.show(TvSupport.context()))
    }

    @Test
    fun theViewOverloadOfErrorTrackingKeepsTheDetailOutOfTheAdId() {
        val context = TvSupport.context()
        // The app is marked debuggable before tracking; the assertions below then read the event's
        // line from ShadowLog.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        HouseAdsSdk(config).trackError(View(context), "interstitial_main", "load_failed", "timeout")
        // the event's line names its type, placement and ad id
        TvSupport.waitFor { ShadowLog.getLogs().any { "ERROR" in it.msg && "interstitial_main" in it.msg } }
        // The detail "timeout" must appear in no ERROR line, while the placement must appear in
        // one.
        assertFalse(ShadowLog.getLogs().any { "ERROR" in it.msg && "timeout" in it.msg })
    }

    @Test
    fun serverParametersAreReadAsPairsOrAsAPlacementIdAndAPrice() {
        // Pairs may be split by commas or by "; ", and the fields the string leaves out appear in
        // the expected value as null, "unknown", 5000 and 5000.
        val pairs = AdMobServerParameterParser.parse(Bundle().apply { putString("parameter", "placementId=main,price=1.5; format=banner") })
        assertEquals(AdMobServerParameters(null, "main", AdFormat.BANNER, 1.5, "unknown", 5000, 5000), pairs)
        // Without "=", the text is read by position: placement id first, then the price, compared
        // with zero tolerance.
        val positional = AdMobServerParameterParser.parse(Bundle().apply { putString("parameter", "main 2.5") })
        assertEquals("main", positional.placementId)
        assertEquals(2.5, positional.price, 0.0)
    }

    @Test
    fun theInterstitialFinishesAtOnceWhenItFindsNoEntry() {
        val ad = HouseAd("ad-1", "interstitial_main", AdFormat.INTERSTITIAL, CreativeType.IMAGE,
            "http://127.0.0.1:18091/ad.png", "http://127.0.0.1:18091/click", null, 60, 0, 0, true)
        // The entry is registered before the activity starts, so the token in the intent is one
        // the registry handed out.
        val token = HouseFullscreenRegistry.register(HouseFullscreenRegistry.Entry(ad, config, null))
        val intent = android.content.Intent(TvSupport.context(), DTBInterstitialActivity::class.java)
            .putExtra(DTBInterstitialActivity.EXTRA_REGISTRY_TOKEN, token)
        // setup() takes the activity through create, start and resume before isFinishing is
        // checked.
        val activity = Robolectric.buildActivity(DTBInterstitialActivity::class.java, intent).setup().get()
        // it reads the token under another hidden name than the one it publishes
        assertTrue(activity.isFinishing)
    }
}
