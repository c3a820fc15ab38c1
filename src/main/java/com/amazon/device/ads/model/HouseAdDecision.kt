/*
 * Either Fill with a HouseAd to show, or NoFill carrying a reason.
 */
package com.amazon.device.ads.model

sealed interface HouseAdDecision {
    data class Fill(val ad: HouseAd) : HouseAdDecision
    data class NoFill(val reason: String) : HouseAdDecision
}
