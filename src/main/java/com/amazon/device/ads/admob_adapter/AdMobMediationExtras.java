/*
 * Holds five string constants named for placement, country hint, IP hint, advertising ID and app
 * version extras. The private constructor blocks any instance.
 */
package com.amazon.device.ads.admob_adapter;

import n4.a_2;

public final class AdMobMediationExtras {
    public static final String PLACEMENT_ID = a_2.a(-6596472475190L);
    public static final String COUNTRY_HINT = a_2.a(-6695256722998L);
    public static final String IP_HINT = a_2.a(-6794040970806L);
    public static final String ADVERTISING_ID = a_2.a(-6871350382134L);
    public static final String APP_VERSION = a_2.a(-6978724564534L);

    private AdMobMediationExtras() {
    }
}
