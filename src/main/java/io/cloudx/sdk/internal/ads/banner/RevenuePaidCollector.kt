package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher

import kotlinx.coroutines.flow.FlowCollector

/**
 * Routes per-impression revenue by the banner's origin.
 */
internal class RevenuePaidCollector(
    private val banner: LoadedAd<AdViewWrapper>,
    private val impressedBeforeAttach: Boolean,
    private val manager: AdViewManager,
) : FlowCollector<AdViewWrapperEvent.RevenuePaid> {

    override suspend fun emit(value: AdViewWrapperEvent.RevenuePaid) {
        // The when covers both origins exhaustively; adding a new origin forces a branch here.
        when (banner.origin) {
            // Auction-origin revenue is dispatched only when the impression did not fire before
            // this banner's event stream was attached.
            AdOrigin.CLOUDX_AUCTION -> {
                // An impression that fired before attach was already counted elsewhere, so
                // dispatching again here would report the same revenue twice.
                if (!impressedBeforeAttach) {
                    AdRevenueDispatcher.dispatch(
                        value.ad, manager.revenueListener
                    )
                }
            }

            // Mediator-origin revenue is always forwarded to the ad listener.
            AdOrigin.EXTERNAL_MEDIATOR ->
                AdRevenueDispatcher.dispatchToAdListener(
                    value.ad, manager.revenueListener
                )
        }
    }
}
