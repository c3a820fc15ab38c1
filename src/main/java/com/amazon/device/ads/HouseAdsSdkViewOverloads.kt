/*
 * Extension overloads let callers pass a View instead of a Context to the HouseAdsSdk tracking
 * calls, using the view's context. Error and no-fill reports are folded into a single message
 * string.
 */
package com.amazon.device.ads

import android.view.View

fun HouseAdsSdk.trackImpression(view: View, adId: String, placementId: String) {
    trackImpression(view.context, adId, placementId)
}

fun HouseAdsSdk.trackClick(view: View, adId: String, placementId: String) {
    trackClick(view.context, adId, placementId)
}

fun HouseAdsSdk.trackClose(view: View, adId: String, placementId: String) {
    trackClose(view.context, adId, placementId)
}

fun HouseAdsSdk.trackError(view: View, placementId: String, message: String, detail: String? = null) {
    // A null detail sends the message alone; otherwise the two are joined, so "timeout" with
    // detail "5s" becomes "timeout: 5s".
    trackError(view.context, placementId, if (detail == null) message else "$message: $detail")
}

fun HouseAdsSdk.trackNoFill(view: View, placementId: String, reason: String) {
    trackError(view.context, placementId, "no_fill: $reason", null)
}
