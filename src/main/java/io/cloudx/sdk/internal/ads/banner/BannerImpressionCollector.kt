package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdQualityGateHolder

import kotlinx.coroutines.flow.FlowCollector

/**
 * Fires impression side effects: marks the banner shown, reports the impression to the coordinator
 * and notifies the ad quality gate.
 */
internal class BannerImpressionCollector(
    private val manager: AdViewManager,
    private val banner: LoadedAd<AdViewWrapper>,
) : FlowCollector<AdViewWrapperEvent.Impression> {

    override suspend fun emit(value: AdViewWrapperEvent.Impression) {
        manager.logger.i("Banner impression")
        // Set before the coordinator is told, so anything it triggers sees the banner as shown.
        manager.currentBannerShown = true
        // Settings are read live at each impression, so preload changes apply without rebuilding
        // the collector.
        manager.coordinator.onImpression(banner.ad.networkName, manager.liveSettingsReader().preloadConfig)
        AdQualityGateHolder.notifyDisplayed(banner.wrapper)
    }
}
