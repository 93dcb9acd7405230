/*
 * Turns a ConfigRequest into a JSON string, with sdk and privacy as nested objects and each
 * adapter and mediator metadata entry converted by its toJsonObject extension.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.toJsonObject
import io.cloudx.sdk.internal.mediator.toJsonObject

import org.json.JSONArray
import org.json.JSONObject

internal fun ConfigRequest.toJson(): String {
    val jsonObject = JSONObject()
    jsonObject.put("id", id)
    jsonObject.put("sdk", sdk.toJson())
    jsonObject.put("privacy", privacy.toJson())
    // A null forceTestMode leaves the key out entirely.
    forceTestMode?.let { jsonObject.put("forceTestMode", it) }
    val adaptersArray = JSONArray()
    for (adapter in adapterMetadata) {
        adaptersArray.put(adapter.toJsonObject())
    }
    // The array is put even when empty, so "adapters" appears as [].
    jsonObject.put("adapters", adaptersArray)
    val mediatorsArray = JSONArray()
    for (mediator in mediatorMetadata) {
        mediatorsArray.put(mediator.toJsonObject())
    }
    jsonObject.put("mediators", mediatorsArray)
    return jsonObject.toString()
}
