package com.amazon.device.ads.model;

import kotlin.enums.a_2;
import kotlin.enums.b_2;

public enum AdFormat {
    BANNER,
    LARGE_BANNER,
    MEDIUM_RECTANGLE,
    INTERSTITIAL;

    private static final a_2 $ENTRIES = b_2.a(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
