package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector

/**
 * Mutable slot holding the per-partner bid-request extras provider map and the
 * [AdapterBidRequestExtrasCollector]. Both fields are volatile so writes are visible to
 * readers on other threads.
 */
internal class BidTokenWiringSeam {
    /**
     * Volatile makes each swap visible but does not make providers and collector change together;
     * a reader may see a new providers map with the old collector.
     */
    @Volatile
    var providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider> = emptyMap()

    @Volatile
    var collector: AdapterBidRequestExtrasCollector? = null
}
