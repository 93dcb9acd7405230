package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import org.json.JSONObject

/**
 * Only non-null fields are written, so absent values are omitted keys rather than JSON nulls.
 */
internal fun IlrdProviderEvent.toAdRevenueJson(): JSONObject = JSONObject().apply {
    put("platform", platform)
    revenue?.let { put("revenue", it.toDouble()) }
    currencyCode?.let { put("currencyCode", it) }
    precision?.let { put("precision", it) }
    countryCode?.let { put("countryCode", it) }
    networkName?.let { put("networkName", it) }
    adUnitId?.let { put("adUnitId", it) }
    thirdPartyAdPlacementId?.let { put("thirdPartyAdPlacementId", it) }
    // Note the renamed keys: rawAdFormat is written as "adFormat" and id as "networkAdId".
    rawAdFormat?.let { put("adFormat", it) }
    creativeId?.let { put("creativeId", it) }
    networkPlacement?.let { put("networkPlacement", it) }
    userSegment?.let { put("userSegment", it) }
    id?.let { put("networkAdId", it) }
}
