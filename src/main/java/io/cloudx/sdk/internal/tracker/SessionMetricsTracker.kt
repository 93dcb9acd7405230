/*
 * Counts impressions per ad type and clicks per auction ID, reports the time to the first
 * impression, and tracks per-bidder load and render failure streaks, all measured against an
 * uptime clock read when the tracker is built. Every public method is synchronized on the
 * instance, and the private helpers are only called from those methods, so the maps and flags are
 * only touched under that lock. Bidder state lives in mutable records that a success resets and
 * failures grow. getMetrics and getBidderLoadOutcomes copy the live state into immutable
 * snapshots, with ages worked out at call time.
 */
package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.common.service.TimeProviderService

import java.util.concurrent.TimeUnit

/**
 * Keeps track of impressions per type, clicks per auction and bidder load
 * outcomes in the current session.
 *
 *  Thread-safe.
 */
internal class SessionMetricsTracker(
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {

    /**
     * Session start is the moment the tracker is built; durations and ages below are all computed
     * from this uptime value.
     */
    private val sessionStartUptimeMs: Long = timeProvider.uptimeMillis()

    /**
     * withDefault makes getValue return 0 for keys never recorded, while plain get still returns
     * null, so the reads below use getValue.
     */
    private val impressionCounts: MutableMap<AdType, Int> = mutableMapOf<AdType, Int>().withDefault { 0 }
    private val clickCountsByAuctionId: MutableMap<String, Int> = mutableMapOf<String, Int>().withDefault { 0 }

    private var firstImpressionRecorded: Boolean = false
    private val bidderLoadOutcomes: MutableMap<String, MutableBidderOutcome> = mutableMapOf()

    private fun appendFailure(
        outcome: MutableBidderOutcome,
        stage: String,
        latencyMs: Long,
        errorCode: Int,
        timeoutMs: Long?,
        format: String,
    ) {
        outcome.failures.addFirst(
            BidderLoadFailureRecord(
                occurredAtUptimeMs = timeProvider.uptimeMillis(),
                stage = stage,
                latencyMs = latencyMs,
                errorCode = errorCode,
                timeoutMs = timeoutMs,
                format = format,
            ),
        )
        // Keeps only the 10 newest records: addFirst puts the new record at the head, so
        // removeLast drops the oldest. For example, the 11th failure evicts the first.
        while (outcome.failures.size > 10) {
            outcome.failures.removeLast()
        }
    }

    private fun outcomeForBidder(bidder: String): MutableBidderOutcome =
        bidderLoadOutcomes.getOrPut(bidder) { MutableBidderOutcome() }

    @Synchronized
    fun recordImpression(adType: AdType) {
        impressionCounts[adType] = impressionCounts.getValue(adType) + 1
    }

    /**
     * Returns the time from session start to the first impression on the first
     * call, and null on every later call in the session.
     */
    @Synchronized
    fun maybeRecordFirstImpression(): Long? {
        // The flag makes only the first call report a value, even if no impression has been
        // recorded yet.
        if (firstImpressionRecorded) return null
        firstImpressionRecorded = true
        // Uptime elapsed since construction, e.g. a tracker built at 5000 ms and called at 8200 ms
        // returns 3200.
        return timeProvider.uptimeMillis() - sessionStartUptimeMs
    }

    @Synchronized
    fun incrementAndGetClickCount(auctionId: String): Int {
        // Returns the new count, so the first click on an auction returns 1 and the second returns
        // 2.
        return (clickCountsByAuctionId.getValue(auctionId) + 1).also {
            clickCountsByAuctionId[auctionId] = it
        }
    }

    @Synchronized
    fun getMetrics(): SessionMetrics {
        val nowUptimeMs = timeProvider.uptimeMillis()
        // TimeUnit.toSeconds truncates, so 59999 ms becomes 59 seconds. The total is summed over
        // every recorded ad type, including any type not listed in the fields.
        val durationMs = nowUptimeMs - sessionStartUptimeMs
        return SessionMetrics(
            durationSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMs).toFloat(),
            totalImpressionCount = impressionCounts.values.sum().toFloat(),
            bannerImpressionCount = impressionCounts.getValue(AdType.AdView.Banner).toFloat(),
            mrecImpressionCount = impressionCounts.getValue(AdType.AdView.MREC).toFloat(),
            interstitialImpressionCount = impressionCounts.getValue(AdType.Interstitial).toFloat(),
            appOpenImpressionCount = impressionCounts.getValue(AdType.AppOpen).toFloat(),
            rewardedImpressionCount = impressionCounts.getValue(AdType.Rewarded).toFloat(),
            nativeImpressionCount = impressionCounts.getValue(AdType.Native).toFloat(),
        )
    }

    @Synchronized
    fun recordBidderLoadSuccess(bidder: String) {
        // Blank bidder names are dropped before any entry is created, and both failure methods
        // apply the same guard.
        if (bidder.isBlank()) return
        val outcome = outcomeForBidder(bidder)
        outcome.hasSucceeded = true
        outcome.lastSuccessAtUptimeMs = timeProvider.uptimeMillis()
        // A success clears both streaks and the failure history, so the counters always mean
        // consecutive failures since the last success.
        outcome.loadFailures = 0
        outcome.renderFailures = 0
        outcome.failures.clear()
    }

    @Synchronized
    fun recordBidderLoadFailure(
        bidder: String,
        errorCode: Int,
        latencyMs: Long,
        timeoutMs: Long,
        format: String,
    ) {
        if (bidder.isBlank()) return
        val outcome = outcomeForBidder(bidder)
        outcome.loadFailures += 1
        // Only load failures carry a timeout; render failures store null.
        appendFailure(outcome, stage = "load", latencyMs = latencyMs, errorCode = errorCode, timeoutMs = timeoutMs, format = format)
    }

    @Synchronized
    fun recordBidderRenderFailure(bidder: String, errorCode: Int, latencyMs: Long, format: String) {
        if (bidder.isBlank()) return
        val outcome = outcomeForBidder(bidder)
        outcome.renderFailures += 1
        appendFailure(outcome, stage = "render", latencyMs = latencyMs, errorCode = errorCode, timeoutMs = null, format = format)
    }

    @Synchronized
    fun getBidderLoadOutcomes(): List<BidderLoadOutcome> {
        val nowUptimeMs = timeProvider.uptimeMillis()
        // toSortedMap orders the snapshots by bidder name. Every age uses the single now value
        // read above, and coerceAtLeast(0) clamps an age to zero when a stored time is later than
        // now.
        return bidderLoadOutcomes.toSortedMap().map { (bidder, outcome) ->
            BidderLoadOutcome(
                bidder = bidder,
                lastSuccessAgeMs = if (outcome.hasSucceeded) {
                    (nowUptimeMs - outcome.lastSuccessAtUptimeMs).coerceAtLeast(0)
                } else null,
                loadFailures = outcome.loadFailures,
                renderFailures = outcome.renderFailures,
                failures = outcome.failures.map { record ->
                    BidderLoadFailure(
                        ageMs = (nowUptimeMs - record.occurredAtUptimeMs).coerceAtLeast(0),
                        stage = record.stage,
                        latencyMs = record.latencyMs,
                        errorCode = record.errorCode,
                        timeoutMs = record.timeoutMs,
                        format = record.format,
                    )
                },
            )
        }
    }
}
