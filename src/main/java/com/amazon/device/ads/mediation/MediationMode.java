/*
 * Two mediation modes, REALTIME and CACHED, with no fields or behavior of their own.
 */
package com.amazon.device.ads.mediation;

public enum MediationMode {
    REALTIME,
    CACHED
}
