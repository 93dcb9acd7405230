package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.delay

/**
 * Bid-expiry timer for a held ad: waits until [deadline] has passed and then closes the ad through
 * [FullscreenAdManager.onHeldAdExpired].
 *
 * After each wake-up the deadline is checked again. If the remaining time did not shrink below the last wait,
 * the timer stops without expiring the ad; only minimal (1 ms) waits get a couple of retries first.
 */
internal suspend fun FullscreenAdManager<*, *>.runExpiryTimer(
    deadline: BidDeadline,
    loadedAd: LoadedAd<*>?,
) {
    // consecutive 1 ms waits after which the deadline did not get any closer
    var forwardJumpSuspicions = 0
    // Coercing to at least 1 ms keeps delay from returning at once on a zero or negative
    // remainder, so the loop always yields before re-checking.
    var waitMs = deadline.remainingMs().coerceAtLeast(1L)
    do {
        delay(waitMs)
        when {
            deadline.isExpired() -> break
            deadline.remainingMs() < waitMs -> forwardJumpSuspicions = 0 // the deadline is still approaching
            // A longer wait that did not bring the deadline closer ends the timer at once, without
            // closing the ad.
            waitMs > 1L -> return
            else -> forwardJumpSuspicions++
        }
        if (forwardJumpSuspicions > 2) return // three 1 ms waits in a row without progress: stop the timer
        // The next wait is the fresh remainder, so a 500 ms deadline that shows 120 ms left after
        // waking waits 120 ms next.
        waitMs = deadline.remainingMs().coerceAtLeast(1L)
    } while (true)
    onHeldAdExpired(loadedAd)
}
