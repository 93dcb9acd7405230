package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches the full set of observers for a freshly loaded [AdViewManager] banner.
 */
internal fun AdViewManager.observeBannerEventsIn(
    scope: CoroutineScope,
    banner: LoadedAd<AdViewWrapper>,
    impressedBeforeAttach: Boolean,
    bidderWireName: String
) {
    // Each observer runs in its own coroutine, so a collector that never completes does not block
    // the others; all of them end with the scope.
    scope.launch { BannerImpressionsObserver(banner, this@observeBannerEventsIn).observe() }
    scope.launch { RevenuePaidObserver(banner, impressedBeforeAttach, this@observeBannerEventsIn).observe() }
    scope.launch { observeBannerClicks(banner) }
    scope.launch { observeBannerExpanded(banner) }
    scope.launch { observeBannerCollapsed(banner) }
    // Observe post-load errors so the refresh loop recovers.
    scope.launch { handlePostLoadError(banner, bidderWireName) }
}
