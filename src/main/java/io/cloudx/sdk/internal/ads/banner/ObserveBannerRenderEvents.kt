package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.filterIsInstance

/**
 * Feeds every [RenderEvent] the banner reports to [AdViewManager] for as long as the launching
 * scope lives.
 */
internal suspend fun AdViewManager.observeBannerRenderEvents(banner: LoadedAd<AdViewWrapper>) {
    // The collection suspends until the launching scope is cancelled and ignores every event type
    // except RenderEvent.
    banner.wrapper.event
        .filterIsInstance<RenderEvent>()
        .collect { handleBannerRenderEvent(it) }
}
