package com.amazon.device.ads.mediation.model;

import kotlin.enums.a_2;
import kotlin.enums.b_2;

public enum CapPeriod {
    DAY,
    WEEK,
    MONTH,
    LIFETIME;

    private static final a_2 $ENTRIES = b_2.a(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
