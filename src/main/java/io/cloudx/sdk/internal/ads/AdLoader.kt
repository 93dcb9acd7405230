/*
 * Defines what an ad loader must provide: a suspending load that returns a CXResult of LoadedAd, a
 * way to release that loaded ad, a snapshot of the last auction, and telemetry hooks for show
 * start, expiry and bidder render failures. Every hook except the render-failure one defaults to
 * doing nothing.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CoroutineScope

internal interface AdLoader<T : AdWrapper> {

    // Default implementation delegates to blocking load.
    suspend fun loadOrOptimistic(scope: CoroutineScope, loadStartTimeMs: Long = 0): OptimisticOutcome<T> =
        OptimisticOutcome.Blocking(load(loadStartTimeMs))

    /**
     * Both parameters have defaults: the start time is 0 and the orchestration id is null. The
     * default loadOrOptimistic relies on this by passing only the start time.
     */
    suspend fun load(loadStartTimeMs: Long = 0, orchestrationId: String? = null): CXResult<LoadedAd<T>>

    fun release(loadedAd: LoadedAd<T>)

    fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long)

    fun onShowStarted(telemetry: AdLoadTelemetry?) {}

    fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {}

    /** Default no-op. */
    fun trackExpiryMetric(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {}

    fun trackExpiryLoss(telemetry: AdLoadTelemetry?) {}

    /** Default no-op. */
    fun clearAuctionDedup(auctionId: String) {}

    /**
     * Server-side auction snapshot of the most recent [load].
     */
    val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot
}
