/*
 * A single-method interface that supplies an advertising ID string on request.
 */
package com.amazon.device.ads.mediation;

public interface AdvertisingIdProvider {
    String getAdvertisingId();
}
