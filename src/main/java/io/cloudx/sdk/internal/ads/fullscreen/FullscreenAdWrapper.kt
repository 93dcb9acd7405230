package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.flow.SharedFlow

/**
 * Ad wrapper for fullscreen formats; adds adapter events, readiness and an optional bid deadline.
 */
internal interface FullscreenAdWrapper<Event> : TransferableFillWrapper {
    /** Events emitted by the adapter for this ad. */
    val event: SharedFlow<Event>

    /**
     * Whether the adapter-level ad instance is ready to show **right now**.
     */
    val isAdapterReady: Boolean

    /**
     * Ready until the wrapper is destroyed. Distinct from [isAdapterReady].
     */
    val isLatchedReady: Boolean get() = !isDestroyed

    /**
     * Sets the bid-deadline enforcement closure. Default no-op.
     */
    fun setBidDeadlineEnforcement(enforced: (() -> Boolean)?) {}

    /**
     * Null means there is no bid deadline, so isExpired stays false.
     */
    val deadline: BidDeadline? get() = null

    /**
     * Without a deadline the wrapper never reports itself expired.
     */
    val isExpired: Boolean get() = deadline?.isExpired() ?: false

    suspend fun show(activity: Activity, placement: String?, customData: String?)
}
