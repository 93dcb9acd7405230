package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager.ExpiredReload
import kotlinx.coroutines.delay

/**
 * Waits out the retry delay, then clears the reload's retry job and hands the reload to
 * [onReloadRetryDue].
 */
private suspend fun FullscreenAdManager<*, *>.awaitReloadRetry(delayMs: Long, reload: ExpiredReload) {
    delay(delayMs)
    // Cleared before the handoff, so onReloadRetryDue never sees this reload's finished retry job.
    reload.retryJob = null
    onReloadRetryDue(reload)
}
