package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Per-key wire-shape coercion for the integrator-supplied extra values that arrive as untyped
 * JSON. Each known key has its own outbound shape, and every value is validated/coerced into
 * that shape here.
 *
 * - [GOOGLE_ESTIMATED_ECPM_KEY], [MIN_FLOOR_KEY]: scalar floors → a [Double]. Accept a number
 *   or numeric string (e.g. `"2.50"`); non-finite or negative values are dropped. A malformed
 *   or wrong-typed value yields null and the key is omitted.
 * - [MIN_FLOORS_KEY]: a list of floors → a [JSONArray] of [Double]s. Accept a [List] / array
 *   or a JSON-array string (e.g. `"[2.1,2]"`); normalize to a clean [JSONArray] of doubles.
 * - [TAGS_KEY], [MIN_FLOORS_BY_PRIORITY_KEY] and unknown keys: passthrough of the arbitrary-JSON
 *   payload, with numbers kept numeric (nested non-finite floats are dropped, never serialized
 *   as an invalid NaN/Infinity token).
 */

const val GOOGLE_ESTIMATED_ECPM_KEY = "googleEstimatedEcpm"
const val MIN_FLOOR_KEY = "minFloor"
const val MIN_FLOORS_KEY = "minFloors"
const val MIN_FLOORS_BY_PRIORITY_KEY = "minFloorsByPriority"
const val TAGS_KEY = "tags"

// Supported value shapes for a single local_extra_parameters entry.
typealias PubBidRequestExtraValue = Any

/**
 * Coerces [value] to a finite, non-negative [Double]: accepts a [Number] or a numeric [String]
 * (e.g. `"2.50"`), returning null for null / non-numeric / non-finite / negative input. Used as
 * the central coercion for the scalar floor keys ([GOOGLE_ESTIMATED_ECPM_KEY], [MIN_FLOOR_KEY]).
 */
private fun coerceFloor(value: Any?): Double? {
    // Blank or padded strings are trimmed first, so " 2.5 " becomes 2.5 and "" becomes null.
    val number = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        else -> null
    } ?: return null

    // A numeric string such as "NaN" or "Infinity" parses to a non-finite Double, so this check
    // covers strings as well as Numbers; zero is kept.
    if (!number.isFinite() || number < 0.0) return null
    return number
}

/**
 * Coerces [value] to a non-empty [List] of finite, non-negative [Double]s: accepts a [List] /
 * array of floors, or a JSON-array [String] such as `"[2.1,2]"`.
 * Malformed input yields null rather than throwing.
 */
private fun coerceFloors(value: Any?): List<Double>? {
    val rawItems = when (value) {
        is Iterable<*> -> value.toList()
        is Array<*> -> value.toList()
        is DoubleArray -> value.toList()
        is FloatArray -> value.toList()
        is IntArray -> value.toList()
        is LongArray -> value.toList()
        is String -> {
            val trimmed = value.trim()
            // An empty string would make JSONArray throw; returning early keeps the result null
            // without relying on the catch.
            if (trimmed.isEmpty()) return null
            // A string that doesn't parse as a JSON array yields null instead of throwing.
            runCatching {
                // Elements come back as Integer, Double, String or JSONObject; coerceFloor accepts
                // the first three, so "[2,\"3\"]" gives [2.0, 3.0].
                val array = org.json.JSONArray(trimmed)
                // JSONArray is not iterable; collect its elements as raw items then coerce each.
                (0 until array.length()).map { index -> array.get(index) }
            }.getOrElse { return null }
        }

        else -> return null
    }

    // An empty list is treated as invalid, so "[]" omits the key rather than sending an empty
    // array.
    if (rawItems.isEmpty()) return null

    // One bad element rejects the whole list: [2.1, -1] yields null, not [2.1]. The non-local
    // return exits coerceFloors from inside the map lambda.
    val floats = rawItems.map { item -> coerceFloor(item) ?: return null }
    return floats
}

/**
 * Coerces [items] into a [JSONArray], mirroring [coerceJsonObject]. Numbers stay numeric; an
 * element that can't be coerced discards the whole array. Returns null for an empty array.
 */
private fun coerceJsonArray(items: Iterable<Any?>, path: String, logger: CloudXLogger): JSONArray? {
    val array = JSONArray()
    items.forEachIndexed { index, item ->
        val coerced = coerceJsonValue(item, "$path[$index]", logger)
        if (coerced == null) {
            logger.w("Discarding $path: element at index $index is unsupported")
            return null
        }
        array.put(coerced)
    }
    // Emptiness is checked after the loop, so an empty input list and a list whose elements all
    // coerce both follow the same rule: only a non-empty array is returned.
    return if (array.length() == 0) null else array
}

/**
 * Arbitrary-JSON passthrough: converts [map] to a [JSONObject], coercing each value (and
 * recursing into nested maps/lists) so non-finite floats are dropped instead of serialized
 * as an invalid `NaN`/`Infinity` token. Returns null for an empty map.
 */
private fun coerceJsonObject(map: Map<*, *>, path: String, logger: CloudXLogger): JSONObject? {
    val obj = JSONObject()
    for ((key, item) in map) {
        val keyString = key as? String
        if (keyString == null) {
            logger.w("Dropped $path entry with non-string key: $key")
            continue
        }
        val coerced = coerceJsonValue(item, "$path.$keyString", logger)
        // Unlike arrays, an object keeps going when one value is dropped; only that key is left
        // out, and an object left with no keys becomes null.
        if (coerced != null) {
            obj.put(keyString, coerced)
        }
    }
    return if (obj.length() == 0) null else obj
}

/**
 * Converts a single arbitrary-JSON value (pass through scalars, numbers stay numeric, recurse
 * into maps and arrays) into something [JSONArray.put]/[JSONObject.put] safely accept.
 * Non-finite floats are dropped — `put` would throw on them, and they aren't valid JSON.
 */
private fun coerceJsonValue(value: Any?, path: String, logger: CloudXLogger): Any? = when (value) {
    null -> null
    is Double -> if (value.isFinite()) value else {
        logger.w("Dropped $path: non-finite Double ($value) not permitted in JSON")
        null
    }
    is Float -> if (value.isFinite()) value else {
        logger.w("Dropped $path: non-finite Float ($value) not permitted in JSON")
        null
    }
    is String, is Number, is Boolean -> value
    is Map<*, *> -> coerceJsonObject(value, path, logger)
    is Iterable<*> -> coerceJsonArray(value, path, logger)
    is Array<*> -> coerceJsonArray(value.toList(), path, logger)
    is DoubleArray -> coerceJsonArray(value.toList(), path, logger)
    is FloatArray -> coerceJsonArray(value.toList(), path, logger)
    is IntArray -> coerceJsonArray(value.toList(), path, logger)
    is LongArray -> coerceJsonArray(value.toList(), path, logger)
    else -> {
        logger.w("Dropped $path of unsupported type ${value::class.java.simpleName}")
        null
    }
}

/**
 * Coerces a single integrator-supplied raw extra [value] (from the untyped
 * `local_extra_parameters` JSON map) into its outbound wire shape for [key]. Returns null to
 * omit [key] from the request when [value] is malformed, wrong-typed, or otherwise unusable.
 */
fun coercePubBidRequestExtra(key: String, value: Any, logger: CloudXLogger): Any? = when (key) {
    GOOGLE_ESTIMATED_ECPM_KEY -> coerceFloor(value).also { result ->
        if (result == null) logger.w("Dropped invalid $GOOGLE_ESTIMATED_ECPM_KEY value: $value")
    }

    MIN_FLOOR_KEY -> coerceFloor(value).also { result ->
        if (result == null) logger.w("Dropped invalid $MIN_FLOOR_KEY value: $value")
    }

    // The list holds only finite, non-negative Doubles by this point, so building the JSONArray
    // cannot meet a NaN.
    MIN_FLOORS_KEY -> coerceFloors(value)?.let { floors ->
        JSONArray(floors)
    }.also { result ->
        if (result == null) logger.w("Dropped invalid $MIN_FLOORS_KEY value: $value")
    }

    // TAGS_KEY / MIN_FLOORS_BY_PRIORITY_KEY and any unknown keys: opaque JSON passthrough.
    // Numbers stay numeric; nested non-finite floats are dropped (not serialized as an
    // invalid NaN/Infinity token).
    else -> coerceJsonValue(value, "local_extra_parameters.$key", logger)
}

/**
 * Returns the [GOOGLE_ESTIMATED_ECPM_KEY] entry of these extras when it is a [Double], else null.
 */
fun Map<String, PubBidRequestExtraValue?>.googleEstimatedEcpm(): Double? =
    this[GOOGLE_ESTIMATED_ECPM_KEY] as? Double

/**
 * Builds the JSON object holding [extras], or null when there are no extras to forward.
 */
@Throws(JSONException::class)
fun Map<String, PubBidRequestExtraValue?>.toPubBidRequestExtrasJson(): JSONObject? {
    val extras = this
    // Returning null lets callers omit the extras object instead of sending an empty one.
    if (extras.isEmpty()) {
        return null
    }

    return JSONObject().apply {
        for ((key, value) in extras) {
            // Values are put as given, so the map is expected to hold coerced values; a non-finite
            // Double would make put throw JSONException.
            put(key, value)
        }
    }
}
