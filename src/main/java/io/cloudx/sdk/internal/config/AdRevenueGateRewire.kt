/*
 * Keeps the ad-revenue dispatcher's set of disabled bidders in step with each applied config. It
 * pushes a new set only when that set differs from the one implied by the previous config.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher

internal class AdRevenueGateRewire(
    private val setDisabled: (Set<AdNetwork>) -> Unit = AdRevenueDispatcher::setConnectorDisabledBidders,
) : ConfigRewire {

    private val seen = mutableSetOf<AdNetwork>()

    override suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot) {
        val (changed, disabled) = synchronized(seen) {
            // Any bidder seen in an earlier config but absent from this one counts as disabled;
            // e.g. previous {A,B} and current {A} make B disabled.
            val prevDisabled = previous.config.connectorDisabledBidders() + (seen - previous.config.bidders.keys)
            seen += previous.config.bidders.keys
            seen += current.config.bidders.keys
            val nowDisabled = current.config.connectorDisabledBidders() + (seen - current.config.bidders.keys)
            (nowDisabled != prevDisabled) to nowDisabled
        }
        if (changed) setDisabled(disabled)
    }
}
