package com.amazon.device.ads.mediation.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CapPeriod {
    DAY,
    WEEK,
    MONTH,
    LIFETIME;

    private static final EnumEntries<CapPeriod> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<CapPeriod> getEntries() {
        return $ENTRIES;
    }
}
