/*
 * Four house-ad event kinds: impression, click, close and error.
 */
package com.amazon.device.ads.model;

public enum HouseAdEventType {
    IMPRESSION,
    CLICK,
    CLOSE,
    ERROR
}
