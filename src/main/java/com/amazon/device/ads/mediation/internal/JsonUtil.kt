/*
 * Builds JSON strings for requests and events, and turns config and decision responses into model
 * objects. Both parsers share parseEntries and differ in defaults: a missing status means "empty"
 * for config and "no_fill" for decision. Missing or blank strings become null through ifBlank.
 * Interval and refresh values are floored at 10 seconds.
 */
package com.amazon.device.ads.mediation.internal

import com.amazon.device.ads.mediation.model.CapPeriod
import com.amazon.device.ads.mediation.model.ConfigResult
import com.amazon.device.ads.mediation.model.DecisionResult
import com.amazon.device.ads.mediation.model.MediationEvent
import com.amazon.device.ads.mediation.model.MediationRequest
import com.amazon.device.ads.mediation.model.WaterfallEntry
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JSON encode/decode for the mediation backend wire format.
 *
 * - The **cap fields are CONFIG-ONLY** (`parseConfig` reads them; `parseDecision` does not).
 * - Each entry also carries `entryId`, `price`, `position`, and `format` as wire-reported metadata.
 */
object JsonUtil {

    /**
     * org.json drops a key when put is given null, so a null data or advertisingId leaves that key
     * out of the output rather than writing null.
     */
    @Throws(JSONException::class)
    fun requestToJson(request: MediationRequest, data: JSONObject? = null): String =
        JSONObject()
            .put("appId", request.appId)
            .put("placementId", request.placementId)
            .put("advertisingId", request.advertisingId)
            .put("locale", request.locale)
            .put("appVersion", request.appVersion)
            .put("sdkVersion", request.sdkVersion)
            .put("test", request.test)
            .put("data", data)
            .toString()

    /**
     * Any null field, such as entryId or detail, is likewise omitted from the event JSON.
     */
    @Throws(JSONException::class)
    fun eventToJson(event: MediationEvent): String =
        JSONObject()
            .put("type", event.type)
            .put("appId", event.appId)
            .put("placementId", event.placementId)
            .put("networkKey", event.networkKey)
            .put("entryId", event.entryId)
            .put("advertisingId", event.advertisingId)
            .put("detail", event.detail)
            .toString()

    /**
     * A malformed body makes the JSONObject constructor throw JSONException to the caller.
     * refreshAfterSeconds defaults to 172800 (48 hours), and a sent value of 5 is raised to 10.
     */
    fun parseConfig(json: String): ConfigResult {
        val o = JSONObject(json)
        return ConfigResult(
            status = o.optString("status", "empty"),
            reason = o.optString("reason").ifBlank { null },
            appId = o.optString("appId").ifBlank { null },
            placementId = o.optString("placementId").ifBlank { null },
            strategy = o.optString("strategy").ifBlank { null },
            refreshAfterSeconds = o.optInt("refreshAfterSeconds", 172_800).coerceAtLeast(10),
            refreshPolicy = o.optString("refreshPolicy", "MEDIATION").ifBlank { "MEDIATION" },
            refreshIntervalSeconds = o.optInt("refreshIntervalSeconds", 60).coerceAtLeast(10),
            entries = parseEntries(o.optJSONArray("entries"), includeCaps = true),
        )
    }

    /**
     * Unlike config, a decision has no appId or refreshAfterSeconds, and carries a trackingId.
     */
    fun parseDecision(json: String): DecisionResult {
        val o = JSONObject(json)
        return DecisionResult(
            status = o.optString("status", "no_fill"),
            reason = o.optString("reason").ifBlank { null },
            placementId = o.optString("placementId").ifBlank { null },
            trackingId = o.optString("trackingId").ifBlank { null },
            strategy = o.optString("strategy").ifBlank { null },
            refreshPolicy = o.optString("refreshPolicy", "MEDIATION").ifBlank { "MEDIATION" },
            refreshIntervalSeconds = o.optInt("refreshIntervalSeconds", 60).coerceAtLeast(10),
            waterfall = parseEntries(o.optJSONArray("waterfall"), includeCaps = false),
        )
    }

    private fun parseEntries(arr: JSONArray?, includeCaps: Boolean): List<WaterfallEntry> {
        if (arr == null) return emptyList()
        val list = ArrayList<WaterfallEntry>(arr.length())
        for (i in 0 until arr.length()) {
            // Array items that are not objects, or that have a blank provider, are skipped without
            // error.
            val o = arr.optJSONObject(i) ?: continue
            val provider = o.optString("provider")
            if (provider.isBlank()) continue
            // position defaults to the raw array index, which counts skipped slots. If item 0 was
            // skipped, the first kept entry gets position 1. A price present but not numeric comes
            // back from optDouble as NaN. A non-numeric capCount becomes 0.
            list.add(
                WaterfallEntry(
                    provider = provider,
                    networkId = o.optString("networkId").ifBlank { null },
                    entryId = o.optString("entryId").ifBlank { null },
                    format = o.optString("format").ifBlank { null },
                    providerPlacementId = o.optString("providerPlacementId").ifBlank { null },
                    // Wire absent vs present: keep absent as null (not 0.0).
                    price = if (o.has("price") && !o.isNull("price")) o.optDouble("price") else null,
                    position = o.optInt("position", i),
                    capCount = if (includeCaps && o.has("capCount") && !o.isNull("capCount")) o.optInt("capCount") else null,
                    capPeriod = if (includeCaps) parseCapPeriod(o.optString("capPeriod", "DAY")) else CapPeriod.DAY,
                )
            )
        }
        return list
    }

    private fun parseCapPeriod(raw: String): CapPeriod =
        try {
            // Locale.ROOT keeps case conversion independent of the device locale, so "week" maps
            // to WEEK everywhere.
            CapPeriod.valueOf(raw.uppercase(Locale.ROOT))
        } catch (e: Throwable) {
            // An unknown name makes valueOf throw, and the period falls back to DAY.
            CapPeriod.DAY
        }
}
