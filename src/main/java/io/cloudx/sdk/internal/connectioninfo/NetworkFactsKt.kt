@file:JvmName("NetworkFactsKt")

package io.cloudx.sdk.internal.connectioninfo

import org.json.JSONObject

/** Writes the present fields of this snapshot into [header] (absent fields omitted). */
internal fun NetworkFactsSnapshot.putInto(header: JSONObject) {
    // Absent fields are left out rather than written as JSON null, so a header never holds a key
    // without a value.
    rawConnectionType?.let { header.put("rawConnectionType", it) }
    networkAvailable?.let { header.put("networkAvailable", it) }
    networkBlocked?.let { header.put("networkBlocked", it) }
    dataSaver?.let { header.put("dataSaver", it) }
    metered?.let { header.put("metered", it) }
    networkState?.let { header.put("networkState", it) }
}
