/*
 * Waits out the bid deadline's remaining time, then fires expiry for the given ad.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.delay

// --- Finite-TTL expiration ---

internal suspend fun NativeManager.scheduleExpiration(
    deadline: BidDeadline,
    loadedAd: LoadedAd<NativeWrapper>,
) {
    // Cancelling the calling job during this delay means fireExpired never runs.
    delay(deadline.remainingMs())
    fireExpired(loadedAd = loadedAd)
}
