package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.TokenStrategy

/**
 * Background token prefetch, triggered by adapter lifecycle events rather than by a bid request.
 *
 * The target (ad unit id + format) is resolved per network by [backgroundTarget]; when it
 * returns `null` nothing is collected. Collection goes through
 * [BidTokenCollectionCoalescer.launch].
 *
 * [hasFreshToken] lets the ready-time prefetch skip collection when a fresh token is already
 * stored for the target. Default `{ _, _, _ -> false }` never skips.
 */
internal class BidTokenPrefetcher(
    private val coalescer: BidTokenCollectionCoalescer,
    private val prefetchEnabled: () -> Boolean,
    private val strategyFor: (AdNetwork) -> TokenStrategy,
    private val backgroundTarget: (AdNetwork) -> Pair<String, CloudXAdFormat>?,
    private val hasFreshToken: (AdNetwork, String, CloudXAdFormat) -> Boolean = { _, _, _ -> false },
) {
    private val logger: CloudXLogger = CXLogger.forComponent("BidTokenPrefetcher")

    /** Prefetch tokens for AFTER_INIT-strategy networks once [network]'s adapter is ready. */
    fun onAdapterReady(network: AdNetwork) {
        // Checked on every call, so turning prefetch off stops later collections without
        // rebuilding this object.
        if (!prefetchEnabled()) {
            logger.i("Token prefetch is disabled, no token collection at ready for $network")
            return
        }
        // Each network is prefetched by exactly one of the two hooks, chosen by its strategy; the
        // other hook returns early.
        if (strategyFor(network) != TokenStrategy.AFTER_INIT) {
            logger.i("$network was asked at init trigger, no token collection at ready")
            return
        }
        // A null target ends here without launching anything, so a network with no background ad
        // unit is never prefetched.
        val (adUnitId, format) = backgroundTarget(network) ?: run {
            logger.i("No background token target for $network, skipping ready warm")
            return
        }
        // Only the ready path checks for a stored fresh token; with the default lambda this check
        // never skips collection.
        if (hasFreshToken(network, adUnitId, format)) {
            logger.i("Fresh token already stored for $network/$format/$adUnitId, not asking")
            return
        }
        coalescer.launch(network, format, adUnitId, LaunchOrigin.PREFETCH)
    }

    /** Prefetch tokens for ON_INIT_START-strategy networks when [network]'s init is triggered. */
    fun onInitTriggered(network: AdNetwork) {
        if (!prefetchEnabled()) {
            logger.i("Token prefetch is disabled, no token collection at init for $network")
            return
        }
        if (strategyFor(network) != TokenStrategy.ON_INIT_START) {
            logger.i("$network is afterInit, no token collection at init")
            return
        }
        // Unlike onAdapterReady, no fresh-token check is made here, so every init trigger with a
        // target launches a collection.
        val (adUnitId, format) = backgroundTarget(network) ?: run {
            logger.i("No background token target for $network, skipping init warm")
            return
        }
        coalescer.launch(network, format, adUnitId, LaunchOrigin.PREFETCH)
    }
}
