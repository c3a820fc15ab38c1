/*
 * Two shared fixed-size thread pools, one for network work and one for image work.
 */
package com.amazon.device.ads.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object HouseAdsExecutors {
    /**
     * Clamped to 2..4 threads: 8 cores give 4, a single core gives 2.
     */
    private val parallelism = maxOf(2, minOf(4, Runtime.getRuntime().availableProcessors()))
    val network: ExecutorService = Executors.newFixedThreadPool(parallelism)
    val images: ExecutorService = Executors.newFixedThreadPool(2)
}
