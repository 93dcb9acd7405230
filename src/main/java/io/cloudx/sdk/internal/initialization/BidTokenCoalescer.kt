/*
 * Collects one bid token Bundle for a network, format and placement by handing that network's
 * provider, looked up by network, to the single collector held on the wiring seam.
 */
package io.cloudx.sdk.internal.initialization

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

// Unwired provider or collector → a typed ADAPTER_NOT_INITIALIZED failure, not a crash.
internal suspend fun collectBidToken(
    seam: BidTokenWiringSeam,
    network: AdNetwork,
    format: CloudXAdFormat,
    placementId: String,
): CXResult<Bundle> {
    val provider = seam.providers[network]
    val collector = seam.collector
    // Either missing piece alone is enough to fail, and no collection is attempted until both are
    // set on the seam.
    if (provider == null || collector == null) {
        return CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toFailure(
            "Bid token collection not wired yet for $network",
        )
    }
    return collector.collectOne(network, provider, placementId, format, null)
}
