package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.time.TimeSource

/**
 * Banner auto-refresh loop owned by [AdViewManager]: waits for the refresh timer, loads a banner,
 * records the refresh metric and repeats until [stopIfServerDisabled] ends it.
 *
 * @param loadImmediately true to run the first load without waiting for the timer first.
 * @param recheckStopBeforeFirstLoad true to check [autoRefreshStoppedAtStart] before the first load
 *   and, if auto-refresh was stopped, pause the timer and exit without loading.
 */
internal suspend fun AdViewManager.runRefreshLoop(
    scope: CoroutineScope,
    loadImmediately: Boolean,
    recheckStopBeforeFirstLoad: Boolean
) {
    // Wait one refresh period first unless asked to load immediately.
    if (!loadImmediately) {
        val delayMs = refreshDelayMillis()
        logger.d("Banner refresh scheduled in ${delayMs / 1000}s")
        // The wait suspends while the timer is paused, for example while the banner is hidden or
        // an inline video plays.
        bannerRefreshTimer.awaitTimeout(delayMs)
        if (stopIfServerDisabled()) return
    }

    // Auto-refresh may have been stopped before the first load ran.
    if (recheckStopBeforeFirstLoad && autoRefreshStoppedAtStart()) {
        logger.i("Auto-refresh stopped before the first load ran; starting paused")
        // Keep the timer paused so the first load waits for a later resume().
        bannerRefreshTimer.pause()
        return
    }

    // One-shot publisher extras apply to the next load only; otherwise the publisher provider
    // supplies them.
    fun nextLoadExtras() =
        publisherLoadExtras?.also { publisherLoadExtras = null } ?: publisherExtrasProvider().toMap()

    while (true) {
        // This exits promptly once the scope is cancelled, even if loadBanner returned without
        // suspending.
        scope.ensureActive()
        val perRequest = nextLoadExtras()
        val started = TimeSource.Monotonic.markNow()
        loadBanner(perRequest)
        val elapsed = started.elapsedNow()
        // The metric covers only the load itself, not the time spent waiting for the timer.
        metricsTelemetryTracker.track(TelemetryMetric.BannerRefresh(elapsed.inWholeMilliseconds))
        // The server state is checked both after the load and after the wait, because either can
        // take long enough for it to change.
        if (stopIfServerDisabled()) break
        val delayMs = refreshDelayMillis()
        logger.d("Banner refresh scheduled in ${delayMs / 1000}s")
        bannerRefreshTimer.awaitTimeout(delayMs)
        if (stopIfServerDisabled()) break
    }
}
