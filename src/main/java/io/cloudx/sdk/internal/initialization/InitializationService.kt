package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toBidRequestString

/**
 * True when the AppLovin waterfall is among the bidders and AppLovin is also listed as a mediator.
 * Mediator names are compared with the AppLovin bid-request string, trimmed and ignoring case.
 */
internal fun shouldExcludeAppLovinWaterfall(
    bidderNetworks: Set<AdNetwork>,
    mediatorNames: Iterable<String>,
): Boolean {
    // Without the waterfall among the bidders there is nothing to exclude, whatever the mediators
    // are.
    if (!bidderNetworks.contains(AdNetwork.AppLovinWaterfall)) return false
    return mediatorNames.any {
        // For example, " applovin " matches when the bid-request string is "AppLovin".
        it.trim().equals(AdNetwork.AppLovin.toBidRequestString(), ignoreCase = true)
    }
}
