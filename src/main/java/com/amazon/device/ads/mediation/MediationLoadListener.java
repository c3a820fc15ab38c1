/*
 * Receives a load's result: the loaded MediationAd, a Throwable on error, or a no-fill message.
 */
package com.amazon.device.ads.mediation;

public interface MediationLoadListener {
    void onLoaded(MediationAd ad);

    void onError(Throwable throwable);

    void onNoFill(String message);
}
