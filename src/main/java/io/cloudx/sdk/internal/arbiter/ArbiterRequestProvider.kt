/*
 * Builds the JSON body of an arbiter request from an id, an optional orchestration id, a config
 * payload token, the SDK block and the configured bids.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.json.JSONObject

internal class ArbiterRequestProvider(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayloadTokenProvider: () -> String,
    private val realizedPriceStore: RealizedPriceStore? = null
) {

    suspend fun create(
        id: String,
        configuration: CloudXArbiterConfiguration,
        orchestrationId: String? = null,
        configPayloadToken: String? = null
    ): JSONObject = JSONObject().apply {
        put("id", id)
        // Null or blank ids leave the key out rather than sending an empty value.
        if (!orchestrationId.isNullOrBlank()) {
            put("orchestrationId", orchestrationId)
        }
        // A passed token wins, and the provider lambda runs only when none is given.
        put("configPayload", configPayloadToken ?: configPayloadTokenProvider())
        put("sdk", sdkBlockProvider.create().toJson())
        put("bids", configuration.bids.toJsonArray(realizedPriceStore))
    }
}
