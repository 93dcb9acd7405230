package io.cloudx.sdk.jni_bridge.internal

import java.util.ArrayList
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Decoder for extra-parameter values.
 *
 * Accepts any JSON-compatible value (string, number, bool, null, list, map) and turns
 * nested JSON objects and arrays into plain maps and lists.
 */
object ExtraParameterJson {

    /**
     * Invalid is kept apart from Value(null) so that an explicit JSON null stays a valid decoded
     * value.
     */
    sealed interface Result {
        data class Value(val value: Any?) : Result
        object Invalid : Result
    }

    /**
     * Decode a wrapped envelope `{"value": <any JSON-shape>}`. Returns [Result.Invalid]
     * when the body isn't valid JSON or the `value` field is missing.
     */
    fun decode(json: String): Result {
        return try {
            val envelope = JSONObject(json)
            // An envelope without "value" is Invalid, while {"value": null} decodes to
            // Value(null).
            if (!envelope.has(KEY_VALUE)) return Result.Invalid
            Result.Value(convert(envelope.opt(KEY_VALUE)))
        } catch (_: JSONException) {
            Result.Invalid
        }
    }

    // Recursively converts org.json values; JSONObject.NULL becomes null
    private fun convert(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> {
            // LinkedHashMap keeps keys in the order the parser iterates them.
            val map = LinkedHashMap<String, Any?>(value.length())
            val keys = value.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = convert(value.get(key))
            }
            map
        }
        is JSONArray -> {
            val list = ArrayList<Any?>(value.length())
            for (index in 0 until value.length()) {
                list.add(convert(value.get(index)))
            }
            list
        }
        else -> value
    }

    private const val KEY_VALUE = "value"
}
