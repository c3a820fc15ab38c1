package com.amazon.device.ads.mediation;

import kotlin.enums.a_2;
import kotlin.enums.b_2;

public enum MediationMode {
    REALTIME,
    CACHED;

    private static final a_2 $ENTRIES = b_2.a(values());

    public static a_2 getEntries() {
        return $ENTRIES;
    }
}
