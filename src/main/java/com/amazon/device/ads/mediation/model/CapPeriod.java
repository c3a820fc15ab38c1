/*
 * Four cap periods, declared in the order DAY, WEEK, MONTH, LIFETIME.
 */
package com.amazon.device.ads.mediation.model;

public enum CapPeriod {
    DAY,
    WEEK,
    MONTH,
    LIFETIME
}
