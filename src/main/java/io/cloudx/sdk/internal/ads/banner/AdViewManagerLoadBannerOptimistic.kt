package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.util.CXResult

/**
 * Runs the optimistic-completion path: awaits the background creative load and, once it resolves,
 * activates the in-flight banner so its events are wired for the real impression.
 */
internal class AdViewManagerLoadBannerOptimistic(
    private val manager: AdViewManager,
    private val banner: LoadedAd<AdViewWrapper>,
    private val outcome: OptimisticOutcome<AdViewWrapper>,
) {
    private object OptimisticCtBg {
        const val BG_LOAD_FAILED = "Optimistic banner background load failed; dropping fill"
        const val LOAD_RESOLVED = "Optimistic: background creative load resolved; wiring events for real impression"
    }

    /**
     * Must only run for an optimistic outcome; any other outcome throws a ClassCastException here,
     * before the try, so the finally cleanup still runs.
     */
    suspend operator fun invoke() {
        // Stays false unless activation succeeds; the finally block reads it to decide whether the
        // fetched fill may be released.
        var promoted = false
        try {
            val deferred = (outcome as OptimisticOutcome.Optimistic).pendingLoad
            when (val r = deferred.await()) {
                is CXResult.Success -> {
                    val real = r.value
                    manager.logger.i(OptimisticCtBg.LOAD_RESOLVED)
                    // The wrapper from the background load replaces the placeholder ad, so events
                    // are wired to the creative that actually rendered.
                    promoted = manager.activateBanner(
                        banner.copy(ad = real),
                        manager.inFlightBidderWireName
                    )
                }

                // Background failure: the fill is dropped without throwing.
                is CXResult.Failure -> {
                    manager.logger.w(OptimisticCtBg.BG_LOAD_FAILED)
                    // A banner blocked by ad quality schedules a replacement auction.
                    if (r.error.code == CloudXErrorCode.AD_QUALITY_BLOCKED) {
                        manager.requestReplacementAfterAdQualityBlock()
                    }
                }
            }
        } finally {
            // In-flight state is cleared on every exit, including failure or cancellation of the
            // await, so a later load never sees a stale auction.
            manager.inFlightWrapper = null
            manager.inFlightPendingLoad = null
            manager.inFlightAuctionContext = null
            manager.inFlightOrigin = null
            manager.inFlightBidderWireName = null
            // When the fill was not deposited, cancel the background load and release the fetched fill
            // unless it was promoted or is the banner currently on display.
            if (!manager.inFlightDeposited) {
                (outcome as OptimisticOutcome.Optimistic).pendingLoad.cancel()
                // Identity comparison: the fill is kept if it is the wrapper currently displayed,
                // even when activation reported no promotion.
                if (!promoted && manager.currentBanner?.wrapper !== banner.wrapper) {
                    manager.adLoader.release(banner)
                }
            }
        }
    }
}
