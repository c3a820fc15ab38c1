/*
 * Turns the AdMob server bundle into AdMobServerParameters. Every non-blank string entry of the
 * bundle is copied first, then key=value tokens from the "parameter" string overwrite them.
 * Without a placementId key, bare positional values fill it in. Absent or unparsable values fall
 * back to defaults.
 */
package com.amazon.device.ads.admob_adapter

import android.os.Bundle

import com.amazon.device.ads.model.AdFormat

object AdMobServerParameterParser {
    fun parse(bundle: Bundle?): AdMobServerParameters {
        // Later writes win, so parameter tokens override bundle entries with the same key.
        val map = linkedMapOf<String, String>()
        val parameter = bundle?.getString("parameter").orEmpty().trim()

        bundle?.keySet()?.forEach { key ->
            val value = bundle.getString(key)
            if (!value.isNullOrBlank()) {
                map[key] = value
            }
        }

        parameter.split(',', ';', ' ')
            .mapNotNull { token ->
                val separatorIndex = token.indexOf('=')
                // Tokens without '=' or starting with it, such as "=5", are dropped.
                if (separatorIndex <= 0) {
                    null
                } else {
                    token.substring(0, separatorIndex).trim() to token.substring(separatorIndex + 1).trim()
                }
            }
            .forEach { (key, value) -> map[key] = value }

        // Without a named placementId, the first positional value is the placement id and the second the price.
        if (!map.containsKey("placementId") && parameter.isNotBlank()) {
            val positionalValues = parameter.split(',', ';', ' ').map { it.trim() }.filter { it.isNotBlank() }
            // For "abc 1.5" this sets placementId "abc" and price "1.5"; for "abc price=2" the
            // named price stays 2.
            if (positionalValues.isNotEmpty() && '=' !in positionalValues.first()) {
                map["placementId"] = positionalValues.first()
                if (positionalValues.size >= 2 && '=' !in positionalValues[1] && !map.containsKey("price")) {
                    map["price"] = positionalValues[1]
                }
            }
        }

        // format is matched upper-cased against AdFormat names, and an unknown name gives null
        // instead of throwing.
        return AdMobServerParameters(
            baseUrl = map["baseUrl"]?.trim()?.takeIf { it.isNotBlank() },
            placementId = map["placementId"].orEmpty(),
            format = map["format"]?.let { value -> runCatching { AdFormat.valueOf(value.uppercase()) }.getOrNull() },
            price = map["price"]?.toDoubleOrNull() ?: 0.0,
            appVersion = map["appVersion"].orEmpty().ifBlank { "unknown" },
            connectTimeoutMs = map["connectTimeoutMs"]?.toIntOrNull() ?: 5000,
            readTimeoutMs = map["readTimeoutMs"]?.toIntOrNull() ?: 5000
        )
    }
}
