/*
 * Collects per-render correlation IDs and creative identifiers and turns them into a JSON object
 * for the renderer. A caller can derive admHash from the ad markup with the companion helper, and
 * each instance gets its own renderSessionId unless one is passed in. Serialization leaves out
 * null or blank fields rather than writing empty values.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.util.randomUUID
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Lightweight telemetry context (correlation IDs + creative identifiers) serialized for the renderer.
 */
internal data class RendererTelemetryContext(
    val auctionId: String?,
    val bidId: String?,
    val creativeId: String?,
    val creativeType: String?,
    val adFormat: String?,
    val networkName: String?,
    val advertiserDomain: String?,
    val admHash: String?,
    val sdkVersion: String?,
    val auctionTelemetryPayload: String?,
    val bidTelemetryPayload: String?,
    val renderSessionId: String = randomUUID(),
) {
    companion object {
        /**
         * Hex-encodes the SHA-256 digest at two characters per byte and keeps the first 8
         * characters, so only the first 4 digest bytes survive; null or empty markup yields null.
         */
        fun admHashFromAdm(adm: String?): String? {
            val source = adm?.takeIf { it.isNotEmpty() } ?: return null
            return MessageDigest.getInstance("SHA-256")
                .digest(source.toByteArray(Charsets.UTF_8))
                .joinToString(separator = "") { "%02x".format(it) }
                .take(8)
        }
    }

    fun toRendererJson(): JSONObject {
        return JSONObject().apply {
            putIfNotBlank("auctionId", auctionId)
            putIfNotBlank("bidId", bidId)
            putIfNotBlank("creativeId", creativeId)
            putIfNotBlank("creativeType", creativeType)
            putIfNotBlank("adFormat", adFormat)
            putIfNotBlank("networkName", networkName)
            putIfNotBlank("advertiserDomain", advertiserDomain)
            putIfNotBlank("admHash", admHash)
            putIfNotBlank("sdkVersion", sdkVersion)
            putIfNotBlank("renderSessionId", renderSessionId)
            putIfNotBlank("auctionTelemetryPayload", auctionTelemetryPayload)
            putIfNotBlank("bidTelemetryPayload", bidTelemetryPayload)
        }
    }

    private fun JSONObject.putIfNotBlank(key: String, value: String?) {
        // Whitespace-only values such as "  " are dropped too, not just null and empty ones.
        val normalized = value?.takeIf { it.isNotBlank() } ?: return
        put(key, normalized)
    }
}
