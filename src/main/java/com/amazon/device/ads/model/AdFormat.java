package com.amazon.device.ads.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AdFormat {
    BANNER,
    LARGE_BANNER,
    MEDIUM_RECTANGLE,
    INTERSTITIAL;

    private static final EnumEntries<AdFormat> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<AdFormat> getEntries() {
        return $ENTRIES;
    }
}
