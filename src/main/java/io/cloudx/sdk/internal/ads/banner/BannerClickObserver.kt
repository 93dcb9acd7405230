/*
 * Forwards each click event from the banner's wrapper to the listener and ad-quality gate,
 * suspending until the event flow ends.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import kotlinx.coroutines.flow.filterIsInstance

internal suspend fun AdViewManager.observeBannerClicks(banner: LoadedAd<AdViewWrapper>) {
    banner.wrapper.event.filterIsInstance<AdViewWrapperEvent.Click>()
        .collect {
            logger.i("Banner clicked by user")
            listener?.onAdClicked(it.ad)
            // The gate is notified even when no listener is set.
            AdQualityGateHolder.notifyClicked(banner.wrapper)
        }
}
