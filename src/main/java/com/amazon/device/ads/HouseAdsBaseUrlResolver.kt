/*
 * Picks the base URL for ad traffic in a fixed order: a non-blank configured value, else a
 * non-blank string from the application's manifest meta-data, else a built-in default. Whichever
 * value wins has a trailing suffix removed before it is returned.
 */
package com.amazon.device.ads

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import n4.a_2

internal object HouseAdsBaseUrlResolver {

  @JvmField
  val META_BASE_URL: String = a_2.a(-9920777162294L)

  fun resolve(context: Context, configuredBaseUrl: String? = null): String {
    // A null argument is replaced by a constant, and whitespace-only input trims to blank, so only
    // a blank result moves on to the meta-data lookup.
    val configured = configuredBaseUrl?.trim() ?: a_2.a(-9641604288054L)
    if (configured.isNotBlank()) {
      return configured.removeSuffix(a_2.a(-9645899255350L))
    }

    val fromMeta = (readApplicationMetaData(context, a_2.a(-9654489189942L)) ?: a_2.a(-9787633176118L)).trim()
    if (fromMeta.isNotBlank()) {
      return fromMeta.removeSuffix(a_2.a(-9791928143414L))
    }

    return a_2.a(-9800518078006L).removeSuffix(a_2.a(-9912187227702L))
  }

  private fun readApplicationMetaData(context: Context, key: String): String? {
    val packageManager = context.packageManager
    // TIRAMISU and later take the flags object; older releases take the int flag, hence the
    // suppressed deprecation.
    val applicationInfo: ApplicationInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          packageManager.getApplicationInfo(
              context.packageName,
              PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
          )
        } else {
          @Suppress("DEPRECATION")
          packageManager.getApplicationInfo(
              context.packageName,
              PackageManager.GET_META_DATA
          )
        }
    // Null when the application has no meta-data bundle or no string under the key.
    return applicationInfo.metaData?.getString(key)
  }
}
