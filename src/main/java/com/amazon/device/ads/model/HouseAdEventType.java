package com.amazon.device.ads.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum HouseAdEventType {
    IMPRESSION,
    CLICK,
    CLOSE,
    ERROR;

    private static final EnumEntries<HouseAdEventType> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<HouseAdEventType> getEntries() {
        return $ENTRIES;
    }
}
