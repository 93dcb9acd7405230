/*
 * Converts between Android Bundle and org.json objects in both directions. bundleToJsonObject
 * walks the given keys and reads each value through the callback. It maps scalars, JSON values,
 * nested Bundles and arrays, and logs and drops anything it cannot represent. Bundle.toJsonObject
 * feeds it a Bundle's own keys. JSONObject.toBundle maps the other way and hands arrays to
 * putJsonArray, which picks the Bundle container from the first element. Nested values recurse
 * through these same functions, so depth follows the input.
 */
package io.cloudx.sdk.internal.util

import android.os.Bundle
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a JSONObject from a set of keys and a reader callback. Blank keys, null values and values
 * whose read throws are left out, so one bad entry does not fail the whole conversion.
 */
internal fun bundleToJsonObject(
    keys: Set<String>,
    valueForKey: (key: String) -> Any?
): JSONObject {
    val json = JSONObject()

    for (key in keys) {
        if (key.isBlank()) continue

        // Read value; skip it if reading throws or it is null
        val value: Any? = runCatching { valueForKey(key) }
            .onFailure {
                CXLogger.w(
                    "Bundle.toJsonObject",
                    "Skipping key '$key' because value read failed: ${it::class.java.name}: ${it.message}"
                )
            }
            .getOrNull() ?: continue

        when (value) {
            // Scalars
            is String -> json.put(key, value)
            is Boolean -> json.put(key, value)
            is Int -> json.put(key, value)
            is Long -> json.put(key, value)
            is Double -> {
                // JSONObject rejects NaN and infinite numbers with an exception, so such values
                // are logged and the key is dropped instead.
                if (!value.isFinite()) {
                    logUnsupportedBundleValue(key, value)
                    continue
                }
                json.put(key, value)
            }
            is Float -> {
                if (!value.isFinite()) {
                    logUnsupportedBundleValue(key, value)
                    continue
                }
                json.put(key, value)
            }

            is JSONObject -> json.put(key, value)
            is JSONArray -> json.put(key, value)

            is Bundle -> {
                // The conversion recurses here. A nested Bundle that yields no entries, for
                // example one holding only nulls, omits the key entirely.
                val o = value.toJsonObject()
                if (o.length() > 0) json.put(key, o)
            }

            is Array<*> -> putBundleArray(json, key, value.asList())
            is ArrayList<*> -> putBundleArray(json, key, value)

            is BooleanArray -> {
                val a = JSONArray()
                value.forEach { a.put(it) }
                json.put(key, a)
            }
            is IntArray -> {
                val a = JSONArray()
                value.forEach { a.put(it) }
                json.put(key, a)
            }
            is LongArray -> {
                val a = JSONArray()
                value.forEach { a.put(it) }
                json.put(key, a)
            }
            is DoubleArray -> putBundleArray(json, key, value.toList())
            is FloatArray -> putBundleArray(json, key, value.toList())

            else -> logUnsupportedBundleValue(key, value)
        }
    }

    return json
}

private fun logUnsupportedBundleValue(key: String, value: Any?) {
    CXLogger.w(
        "Bundle.toJsonObject",
        "Unsupported type for key '$key': ${value?.let { it::class.java.name }}"
    )
}

/**
 * Copies supported elements into a JSONArray. Nulls are skipped silently, while unsupported or
 * non-finite elements are logged as key[index] using the original index. For example, a null at 0
 * and NaN at 1 logs only 'k[1]' and leaves the array empty.
 */
private fun putBundleArray(out: JSONObject, key: String, values: Iterable<Any?>) {
    val arr = JSONArray()
    values.forEachIndexed { idx, v ->
        if (v == null) return@forEachIndexed

        when {
            // Scalars
            v is String -> arr.put(v)
            v is Boolean -> arr.put(v)
            v is Int -> arr.put(v)
            v is Long -> arr.put(v)
            v is Double -> {
                if (!v.isFinite()) {
                    logUnsupportedBundleValue("$key[$idx]", v)
                    return@forEachIndexed
                }
                arr.put(v)
            }
            v is Float -> {
                if (!v.isFinite()) {
                    logUnsupportedBundleValue("$key[$idx]", v)
                    return@forEachIndexed
                }
                arr.put(v)
            }

            // Nested Bundle inside arrays -> JSONObject
            v is Bundle -> {
                val o = v.toJsonObject()
                if (o.length() > 0) arr.put(o)
            }

            else -> logUnsupportedBundleValue("$key[$idx]", v)
        }
    }
    // An array left empty after filtering omits the key, unlike putJsonArray, which keeps empty
    // arrays.
    if (arr.length() > 0) out.put(key, arr)
}

internal fun Bundle.toJsonObject(): JSONObject =
    bundleToJsonObject(keySet()) { key -> get(key) }

internal fun putJsonArray(bundle: Bundle, key: String, array: JSONArray) {
    val len = array.length()
    // An empty array still writes the key, as an empty String array, so the key is not lost on the
    // way back.
    if (len == 0) {
        // Keep key present; treat as empty array
        bundle.putStringArray(key, emptyArray())
        return
    }

    // Look only at the first element to decide target container
    when (array.opt(0)) {
        // Array of objects -> ArrayList<Bundle>
        is JSONObject -> {
            val list = ArrayList<Bundle>(array.length())
            for (i in 0 until array.length()) {
                val obj = array.opt(i)
                // Once element 0 is a JSONObject, later entries that are not objects are dropped
                // with a warning. For example, [{...}, 5] stores a list holding one Bundle.
                if (obj !is JSONObject) {
                    CXLogger.w(
                        "JSONObject.toBundle",
                        "Skipping mixed-type array at key '$key' (entry $i is ${obj?.javaClass?.name}, expected JSONObject)"
                    )
                    continue
                }
                list.add(obj.toBundle())
            }
            bundle.putParcelableArrayList(key, list)
        }

        else -> {
            // Any other first element turns every entry into a String via optString. So [1, true]
            // becomes ["1", "true"], and nested arrays or objects become their JSON text.
            val arr = Array(array.length()) { i -> array.optString(i) }
            bundle.putStringArray(key, arr)
        }
    }
}

internal fun JSONObject.toBundle(): Bundle {
    val bundle = Bundle()
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt returns JSONObject.NULL rather than null for JSON nulls, so those fall to the else
        // branch and are logged, not stored.
        when (val value = this.opt(key)) {
            // 1) Primitives
            is String -> bundle.putString(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)

            // 2) Nested structures
            is JSONObject -> bundle.putBundle(key, value.toBundle())
            is JSONArray -> putJsonArray(bundle, key, value)

            // 3) Unsupported or unexpected
            else -> {
                CXLogger.w(
                    "JSONObject.toBundle",
                    "Unsupported type for key '$key': ${value?.javaClass?.name}"
                )
            }
        }
    }
    return bundle
}
