/*
 * Holds one network adapter's version fields plus free-form extras. toJsonObject turns the extras
 * Bundle into a JSONObject and then adds the fixed fields on top.
 */
package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.util.toJsonObject
import org.json.JSONObject

internal data class AdapterMetadata(
    val network: AdNetwork,
    val adapterVersion: String,
    val networkSdkVersion: String,
    val minimumSdkVersion: String,
    val minimumSdkVersionCode: Int,
    val adapterApiVersion: Int,
    val extras: Bundle,
)

internal fun AdapterMetadata.toJsonObject(): JSONObject {
    /**
     * The fixed fields are put after the extras are converted, so any extras entry stored under
     * the same key, such as "adapterVersion", is overwritten by the field value.
     */
    return extras.toJsonObject().apply {
        put("network", network.toBidRequestString())
        put("adapterVersion", adapterVersion)
        put("networkSdkVersion", networkSdkVersion)
        put("minimumSdkVersion", minimumSdkVersion)
        put("minimumSdkVersionCode", minimumSdkVersionCode)
        put("adapterApiVersion", adapterApiVersion)
    }
}
