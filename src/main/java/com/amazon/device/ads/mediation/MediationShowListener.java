/*
 * Show-lifecycle callbacks that all default to no-ops, so implementers override only the ones they
 * need.
 */
package com.amazon.device.ads.mediation;

public interface MediationShowListener {
    default void onShown() {
    }

    default void onClosed() {
    }

    default void onShowFailed(String message) {
    }
}
