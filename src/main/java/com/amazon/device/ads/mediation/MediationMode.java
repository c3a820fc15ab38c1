package com.amazon.device.ads.mediation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum MediationMode {
    REALTIME,
    CACHED;

    private static final EnumEntries<MediationMode> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<MediationMode> getEntries() {
        return $ENTRIES;
    }
}
