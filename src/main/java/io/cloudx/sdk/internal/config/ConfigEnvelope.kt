package io.cloudx.sdk.internal.config

import org.json.JSONException
import org.json.JSONObject

/**
 * Extracts the config JSON from a bid response body. Returns [EnvelopeParse.Absent] when the body
 * is not JSON or carries no `ext.cloudx.config`, and [EnvelopeParse.Malformed] when a config block
 * is present but unusable.
 *
 * The returned JSON is the block's `resolvedConfig` object with two additions: `configPayload`
 * (taken from the block) and `configRevision` (the block-level `revision` object).
 */
internal fun parseConfigEnvelope(body: String): EnvelopeParse {
    // Any body that is not a JSON object, including an empty one, counts as Absent rather than
    // Malformed.
    val root = try { JSONObject(body) } catch (e: JSONException) { return EnvelopeParse.Absent }
    // The Malformed reasons are plain marker strings naming the part of the block that was unusable.
    val configBlock = root.optJSONObject("ext")?.optJSONObject("cloudx")
        ?.let { if (!it.has("config")) return EnvelopeParse.Absent; it.opt("config") as? JSONObject ?: return EnvelopeParse.Malformed("config_not_object") }
        ?: return EnvelopeParse.Absent
    // The revision is checked before resolvedConfig, so a block missing both reports "revision".
    val revision = ConfigRevision.fromJson(configBlock.optJSONObject("revision"))
        ?: return EnvelopeParse.Malformed("revision")
    val resolvedConfig = configBlock.optJSONObject("resolvedConfig")
        ?: return EnvelopeParse.Malformed("resolved_config")
    // The block must carry a non-blank string configPayload.
    val blockPayload = (configBlock.opt("configPayload") as? String)?.ifBlank { null }
    if (blockPayload == null) return EnvelopeParse.Malformed("config_payload")
    // These puts change the resolvedConfig object in place, replacing any configPayload or
    // configRevision keys it already had.
    resolvedConfig.put("configPayload", blockPayload)
    resolvedConfig.put("configRevision", revision.toJson())
    return EnvelopeParse.Present(revision, resolvedConfig.toString())
}
