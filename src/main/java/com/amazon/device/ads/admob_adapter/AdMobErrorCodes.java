/*
 * Holds an error domain string and two fixed error codes: 1001 for no fill and 1002 for internal
 * errors.
 */
package com.amazon.device.ads.admob_adapter;

import n4.a_2;

public final class AdMobErrorCodes {
    public static final String ERROR_DOMAIN = a_2.a(-7768998546998L);
    public static final int ERROR_CODE_NO_FILL = 1001;
    public static final int ERROR_CODE_INTERNAL = 1002;

    private AdMobErrorCodes() {
    }
}
