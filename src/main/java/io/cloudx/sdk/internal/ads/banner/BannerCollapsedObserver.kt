/*
 * Forwards each collapse event from the banner's wrapper to the listener, suspending until the
 * flow ends or is cancelled.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.filterIsInstance

internal suspend fun AdViewManager.observeBannerCollapsed(banner: LoadedAd<AdViewWrapper>) {
    // Other wrapper events, such as clicks, are skipped here.
    banner.wrapper.event.filterIsInstance<AdViewWrapperEvent.Collapsed>()
        .collect {
            logger.i("Banner collapsed")
            listener?.onAdCollapsed(it.ad)
        }
}
