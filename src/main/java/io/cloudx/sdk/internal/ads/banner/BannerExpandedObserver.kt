/*
 * Forwards each expand event from the banner's wrapper to the listener, suspending until the flow
 * ends or is cancelled.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.filterIsInstance

internal suspend fun AdViewManager.observeBannerExpanded(banner: LoadedAd<AdViewWrapper>) {
    banner.wrapper.event.filterIsInstance<AdViewWrapperEvent.Expanded>()
        .collect {
            logger.i("Banner expanded")
            // Nothing is reported when the listener is null; the event is still consumed.
            listener?.onAdExpanded(it.ad)
        }
}
