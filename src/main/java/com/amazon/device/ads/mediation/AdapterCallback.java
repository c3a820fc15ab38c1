/*
 * Reports an adapter's load outcome as loaded, error or no fill, plus a click hook that does
 * nothing by default.
 */
package com.amazon.device.ads.mediation;

public interface AdapterCallback {
    void onLoaded();

    void onError(String message);

    void onNoFill(String message);

    default void onClicked() {
    }
}
