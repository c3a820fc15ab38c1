package com.amazon.device.ads.mediation.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Process-wide pool of daemon threads for blocking network I/O and the one-shot Google
 * Advertising ID read.
 */
object MediationExecutors {
    val network: ExecutorService =
        Executors.newCachedThreadPool { r -> Thread(r, "mediation-sdk-network").apply { isDaemon = true } }
}
