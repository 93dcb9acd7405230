/*
 * Holds device identifiers, tracking flags and consent strings, and turns them into a JSONObject
 * that carries only the fields that are set. Strings are written only when non-blank and the SID
 * list only when non-empty. Boolean flags are written whenever they are non-null, so false is
 * written too. toJsonString is the text form of that same object.
 */
package io.cloudx.sdk.internal.wire.v2

import org.json.JSONArray
import org.json.JSONObject

data class PrivacyBlock(
    val deviceIFA: String? = null,
    val deviceIFV: String? = null,
    val androidId: String? = null,
    val installId: String? = null,
    val deviceDNT: Boolean? = null,
    val deviceLMT: Boolean? = null,
    val gdprApplies: Boolean? = null,
    val tcString: String? = null,
    val usPrivacy: String? = null,
    val gpp: String? = null,
    val gppSid: List<Int>? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        deviceIFA?.takeIf { it.isNotBlank() }?.let { this.put("deviceIFA", it) }
        deviceIFV?.takeIf { it.isNotBlank() }?.let { this.put("deviceIFV", it) }
        androidId?.takeIf { it.isNotBlank() }?.let { this.put("androidId", it) }
        installId?.takeIf { it.isNotBlank() }?.let { this.put("installId", it) }

        deviceDNT?.let { this.put("deviceDNT", it) }
        deviceLMT?.let { this.put("deviceLMT", it) }

        gdprApplies?.let { this.put("gdprApplies", it) }
        tcString?.takeIf { it.isNotBlank() }?.let { this.put("tcString", it) }

        usPrivacy?.takeIf { it.isNotBlank() }?.let { this.put("usPrivacy", it) }

        gpp?.takeIf { it.isNotBlank() }?.let { this.put("gpp", it) }
        // Each ID is put into a JSONArray in list order, so gppSid = listOf(2, 7) becomes the
        // array [2,7] under "gppSid".
        gppSid?.takeIf { it.isNotEmpty() }?.let { sids ->
            val arr = JSONArray()
            sids.forEach { arr.put(it) }
            this.put("gppSid", arr)
        }
    }

    fun toJsonString(): String = toJson().toString()
}
