package com.amazon.device.ads

/** What a shown interstitial reports back to the caller of HouseInterstitialController.show. */
interface HouseInterstitialLifecycleListener {
    fun onOpened() {}

    fun onImpression() {}

    fun onClick() {}

    fun onClosed() {}

    fun onShowError(message: String) {}
}
