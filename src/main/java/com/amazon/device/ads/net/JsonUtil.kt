/*
 * Converts the SDK's request, event and decision models to and from the JSON text that
 * HouseAdRepository sends and receives, using org.json. The two serializers write each model field
 * under a fixed key and store enums by name. parseDecision reads a status field to choose between
 * a filled ad and a no-fill result. For a filled ad, resolveUrl turns relative links into absolute
 * ones against the repository's base URL.
 */
package com.amazon.device.ads.net

import com.amazon.device.ads.model.AdFormat
import com.amazon.device.ads.model.CreativeType
import com.amazon.device.ads.model.HouseAd
import com.amazon.device.ads.model.HouseAdDecision
import com.amazon.device.ads.model.HouseAdEvent
import com.amazon.device.ads.model.HouseAdRequest
import org.json.JSONObject
import n4.a_2

object JsonUtil {
    /**
     * format is written as its enum name, not its ordinal.
     */
    fun requestToJson(r: HouseAdRequest): String =
        JSONObject()
            .put(a_2.a(-14185679687222L), r.appId)
            .put(a_2.a(-14211449490998L), r.placementId)
            .put(a_2.a(-14262989098550L), r.format.name)
            .put(a_2.a(-14293053869622L), r.requestedPrice)
            .put(a_2.a(-14357478379062L), r.price)
            .put(a_2.a(-14383248182838L), r.locale)
            .put(a_2.a(-14413312953910L), r.appVersion)
            .put(a_2.a(-14460557594166L), r.sdkVersion)
            .put(a_2.a(-14507802234422L), r.installId)
            .put(a_2.a(-14550751907382L), r.test)
            .put(a_2.a(-14572226743862L), r.advertisingId)
            .put(a_2.a(-14632356286006L), r.ipHint)
            .put(a_2.a(-14662421057078L), r.countryHint)
            .toString()

    /**
     * type is written by its enum name, the same way requestToJson writes format.
     */
    fun eventToJson(e: HouseAdEvent): String =
        JSONObject()
            .put(a_2.a(-16011040788022L), e.appId)
            .put(a_2.a(-16036810591798L), e.adId)
            .put(a_2.a(-16058285428278L), e.placementId)
            .put(a_2.a(-16109825035830L), e.type.name)
            .put(a_2.a(-16131299872310L), e.detail)
            .put(a_2.a(-16161364643382L), e.advertisingId)
            .toString()

    fun parseDecision(text: String, baseUrl: String): HouseAdDecision {
        val o = JSONObject(text)
        // The status value is compared case-insensitively.
        return if (o.optString(a_2.a(-14829924781622L)).equals(a_2.a(-14859989552694L), ignoreCase = true)) {
            // Fields read with getString are required: a missing one throws JSONException. An
            // unknown format name makes AdFormat.valueOf throw. Both surface in requestAd as a
            // failed Result. Fields read with opt fall back to the defaults shown, and a blank
            // optional string becomes null.
            val ad = HouseAd(
                o.getString(a_2.a(-14881464389174L)),
                o.getString(a_2.a(-14967363735094L)),
                AdFormat.valueOf(o.getString(a_2.a(-15083327852086L))),
                CreativeType.from(o.optString(a_2.a(-15177817132598L))),
                resolveUrl(o.getString(a_2.a(-15233651707446L)), baseUrl),
                resolveUrl(o.getString(a_2.a(-15336730922550L)), baseUrl),
                o.optString(a_2.a(-15439810137654L)).takeIf { it.isNotBlank() },
                o.optInt(a_2.a(-15508529614390L), 1800),
                o.optInt(a_2.a(-15555774254646L), 30),
                o.optInt(a_2.a(-15645968567862L), 0),
                o.optBoolean(a_2.a(-15723277979190L), false),
            )
            HouseAdDecision.Fill(ad)
        } else {
            // Any other status, including a missing one, produces NoFill with the reason field or
            // a fixed default.
            HouseAdDecision.NoFill(o.optString(a_2.a(-15774817586742L), a_2.a(-15804882357814L)))
        }
    }

    /**
     * Whitespace is trimmed first. The first two prefixes are matched case-insensitively and
     * returned unchanged. The third prefix is matched case-sensitively and appended directly to
     * the base after its trailing slashes are removed. Anything else gets a slash inserted, so
     * base "cdn/x/" with "a.png" gives "cdn/x/a.png".
     */
    private fun resolveUrl(url: String, baseUrl: String): String {
        val u = url.trim()
        return when {
            u.startsWith(a_2.a(-15903666605622L), ignoreCase = true) -> u
            u.startsWith(a_2.a(-15938026343990L), ignoreCase = true) -> u
            u.startsWith(a_2.a(-15976681049654L)) -> baseUrl.trimEnd('/') + u
            else -> baseUrl.trimEnd('/') + "/" + u
        }
    }
}
