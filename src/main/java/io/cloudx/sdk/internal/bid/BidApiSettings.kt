/*
 * Bundles bid request settings: the endpoint from the global config, and timeout and retry limits
 * from one ad unit.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.config.Config

internal data class BidApiSettings(
    val endpointUrl: String,
    val timeoutMillis: Long,
    val maxRetries: Int,
) {
    companion object {
        /**
         * Widens the ad unit's timeout to Long.
         */
        fun from(config: Config, adUnit: Config.AdUnit): BidApiSettings =
            BidApiSettings(
                endpointUrl = config.auctionEndpointUrl,
                timeoutMillis = adUnit.bidResponseTimeoutMillis.toLong(),
                maxRetries = adUnit.bidRequestMaxRetries,
            )
    }
}
