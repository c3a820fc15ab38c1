/*
 * Logs debug and warning messages only when the app is debuggable or the platform reports the tag
 * as loggable at DEBUG level. Until syncWith runs with a Context, the debuggable flag stays false,
 * so Log.isLoggable alone decides.
 */
package com.amazon.device.ads.internal

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

import n4.a_2

internal object HouseAdsLogger {
    private val TAG = a_2.a(-16990293331510L)
    private val ADMOB_TAG = a_2.a(-17028948037174L)

    /**
     * Volatile so a value written by syncWith on one thread is seen by log calls made on other
     * threads.
     */
    @Volatile
    private var appDebuggable = false

    fun syncWith(context: Context) {
        appDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    private fun enabled(tag: String): Boolean =
        appDebuggable || Log.isLoggable(tag, Log.DEBUG)

    fun d(message: String) {
        if (enabled(a_2.a(-16474897255990L))) Log.d(a_2.a(-16513551961654L), message)
    }

    fun w(message: String, throwable: Throwable? = null) {
        if (enabled(a_2.a(-16586566405686L))) Log.w(a_2.a(-16625221111350L), message, throwable)
    }

    fun admob(message: String) {
        if (enabled(a_2.a(-16698235555382L))) Log.d(a_2.a(-16762660064822L), message)
    }

    fun admobWarn(message: String, throwable: Throwable? = null) {
        if (enabled(a_2.a(-16861444312630L))) Log.w(a_2.a(-16925868822070L), message, throwable)
    }
}
