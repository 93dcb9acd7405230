/*
 * Computes a bid deadline once the ad is marked loaded and reports whether it has passed. An
 * optional enforcement callback then decides whether that expiry turns a show attempt into an
 * ADAPTER_AD_EXPIRED error.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import kotlin.time.Duration

/**
 * Tracks whether a loaded fullscreen ad's bid has expired and whether that expiry blocks showing it.
 */
internal class FullscreenAdFreshness(
    private val ttl: Duration = DEFAULT_BID_TTL,
    private val bidReceivedAtElapsedRealtime: Long? = null,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    @Volatile
    var deadline: BidDeadline? = null
        private set

    @Volatile
    private var enforcement: (() -> Boolean)? = null

    val isExpired: Boolean get() = deadline?.isExpired() == true
    /**
     * With no callback set, expiry is treated as enforced.
     */
    val isEnforced: Boolean get() = enforcement?.invoke() ?: true

    /**
     * Passing null restores the default, where expiry is enforced.
     */
    fun setEnforcement(enforced: (() -> Boolean)?) {
        this.enforcement = enforced
    }

    fun blocksShow(): Boolean = isExpired && isEnforced

    fun rejectShowIfExpired(): CloudXError? =
        if (blocksShow()) {
            CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError()
        } else {
            null
        }

    fun markLoaded() {
        // Each call recomputes the deadline from the bid receipt time and the ttl; bidDeadline
        // decides how a null receipt time is handled.
        deadline = bidDeadline(bidReceivedAtElapsedRealtime, ttl, timeProvider)
    }
}
