/*
 * Four ad formats, made of three banner sizes and one interstitial, with no extra data.
 */
package com.amazon.device.ads.model;

public enum AdFormat {
    BANNER,
    LARGE_BANNER,
    MEDIUM_RECTANGLE,
    INTERSTITIAL
}
