/*
 * Holds three string constants, named for a preferences file, an install ID key and a client
 * advertising ID key, in a class that cannot be instantiated.
 */
package com.amazon.device.ads.internal;

import n4.a_2;

public final class HouseAdsPrefs {
    public static final String PREFS = a_2.a(-16281623727670L);
    public static final String KEY_INSTALL_ID = a_2.a(-16341753269814L);
    public static final String KEY_CLIENT_ADVERTISING_ID = a_2.a(-16388997910070L);

    private HouseAdsPrefs() {
    }
}
