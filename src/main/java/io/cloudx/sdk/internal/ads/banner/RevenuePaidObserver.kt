package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd

/**
 * Collects revenue-paid events from the banner's wrapper and routes them by ad origin.
 */
internal class RevenuePaidObserver(
    private val banner: LoadedAd<AdViewWrapper>,
    private val impressedBeforeAttach: Boolean,
    private val manager: AdViewManager,
) {

    suspend fun observe() {
        // The flag is fixed when this observer is built, so an impression arriving later does not
        // change how revenue is routed.
        RevenuePaidFilterFlow(upstream = banner.wrapper.event).collect(
            RevenuePaidCollector(
                banner = banner,
                impressedBeforeAttach = impressedBeforeAttach,
                manager = manager,
            )
        )
    }
}
