package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork

/**
 * A `(network, adUnitId, format)` token slot that was empty at a bid's token collection,
 * as carried by [BidRequestPayload.emptiedTokenSlots].
 */
data class BidTokenRefillTarget(
    val network: AdNetwork,
    val adUnitId: String,
    val adFormat: CloudXAdFormat,
)
