package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Awaits the first post-load error from [banner] and recovers: records the render failure for the
 * bidder, destroys the broken ad if it is still current, reports `onAdLoadFailed` to the listener and
 * restarts the refresh loop when auto-refresh is on.
 */
internal suspend fun AdViewManager.handlePostLoadError(
    banner: LoadedAd<AdViewWrapper>,
    bidderWireName: String
) {
    // Only the first non-null error is handled; later errors from the same wrapper are ignored.
    val error = banner.wrapper.lastErrorEvent.filterNotNull().first()
    logger.w("Post-load banner error detected: $error")

    // A zero load time means no load timestamp was recorded, so no render-failure latency is
    // reported.
    if (banner.wrapper.loadedAtUptimeMs > 0L) {
        val latencyMs = timeProvider.uptimeMillis() - banner.wrapper.loadedAtUptimeMs
        adLoader.recordBidderRenderFailure(bidderWireName, error, latencyMs)
    }

    // Only tear down the wrapper that is still current.
    val current = currentBanner
    // This is a reference comparison. An error from a replaced banner must not destroy the banner
    // that replaced it.
    if (current?.wrapper !== banner.wrapper) {
        logger.d("Ignoring post-load error from a banner that is no longer current")
        return
    }

    // This is read before the teardown so the reload decision below still knows that playback had
    // frozen the timer.
    val inlinePlayback = banner.wrapper.suspendsRefreshWhileDisplayed && inlineVideoActive
    if (inlinePlayback) {
        // Release the refresh-timer freeze held for inline playback.
        deactivateInlineVideo()
    }
    destroyCurrentBanner()
    listener?.onAdLoadFailed(adUnitId, error)

    // The listener callback may have destroyed the manager, so this is checked before restarting
    // anything.
    if (isDestroyed) return
    if (bannerRefreshTimer.isAutoRefreshEnabled && !stopIfServerDisabled()) {
        // Reload right away unless inline playback froze the timer.
        startRefreshLoop(!inlinePlayback)
        return
    }

    // Refresh is off: flag the empty container so a later resume reloads a fresh ad.
    logger.i("Auto-refresh is off; not reloading after the post-load error")
    emptiedWhileStopped = true
}
