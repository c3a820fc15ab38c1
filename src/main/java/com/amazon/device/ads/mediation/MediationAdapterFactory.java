/*
 * A single-method factory interface whose create call returns a MediationAdapter.
 */
package com.amazon.device.ads.mediation;

public interface MediationAdapterFactory {
    MediationAdapter create();
}
