package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd

/**
 * Collects impression events from the banner's wrapper and applies impression-driven side effects.
 */
internal class BannerImpressionsObserver(
    private val banner: LoadedAd<AdViewWrapper>,
    private val manager: AdViewManager,
) {

    suspend fun observe() {
        // Suspends as long as the wrapper's event flow stays active; the caller's scope controls
        // when observation stops.
        ImpressionFilterFlow(upstream = banner.wrapper.event)
            .collect(BannerImpressionCollector(manager, banner))
    }
}
