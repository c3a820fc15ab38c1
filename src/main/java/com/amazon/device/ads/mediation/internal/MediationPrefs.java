/*
 * Holds a preferences file name and key names as literal strings. KEY_CAP_PREFIX ends in a colon,
 * marking it as the leading part of a longer key.
 */
package com.amazon.device.ads.mediation.internal;

public final class MediationPrefs {
    public static final String PREFS = "mediation_sdk_prefs";
    public static final String KEY_INSTALL_ID = "install_id";
    public static final String KEY_CLIENT_ADVERTISING_ID = "client_advertising_id";
    public static final String KEY_CAP_PREFIX = "cap:";

    private MediationPrefs() {
    }
}
