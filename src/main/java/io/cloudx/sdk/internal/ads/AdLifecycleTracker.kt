/*
 * Turns adapter callbacks for one ad into session counters, telemetry events and metrics. Every
 * report reuses the auction context and the auction, bid and mediator-attempt payloads held in
 * AdLifecycleTrackingContext, and overlays that call's placement and customData. An impression
 * marks didFireImpression, updates session impression counts, may emit time-to-first-ad, attaches
 * bid outcomes and realized revenue, and passes the callback Bundle to the optional realized-price
 * feed. Clicks also bump a per-auction session click count. Destruction is reported at most once;
 * creative id and revenue come from the callback's extraInfo Bundle.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Per-ad tracker for lifecycle events (impression, click, reward, error, destroy) and resource cleanup.
 */
internal class AdLifecycleTracker(
    private val context: AdLifecycleTrackingContext,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
) {
    /**
     * Also handed to the revenue extractor, which logs a warning there for non-USD currencies.
     */
    private val logger = CXLogger.forComponent("AdLifecycleTracker")
    /**
     * Guards trackDestroyed so the AdapterDestroyed metric is sent at most once; it is never
     * reset.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * Volatile so other threads read the latest value. It is set only by trackImpression and never
     * cleared, and trackImpressionBeforeLoad leaves it untouched.
     */
    @Volatile
    var didFireImpression: Boolean = false
        private set

    /**
     * copy replaces both fields even when the argument is null. Reports that pass nothing, such as
     * destroy and error, therefore clear any placement or customData stored on context.auction.
     */
    private fun auctionContext(
        placement: String? = null,
        customData: String? = null,
    ): TelemetryAuctionContext = context.auction.copy(
        placement = placement,
        customData = customData,
    )

    /**
     * Resolve the creative id for event telemetry — explicit [AdLifecycleTrackingContext.creativeId]
     * if set, else extracted from the callback-supplied [extraInfo].
     */
    private fun resolveCreativeId(extraInfo: Bundle?): String? =
        if (context.creativeId.isNullOrBlank())
            /**
             * Used only when the explicit creativeId is null or blank; an explicit value always
             * wins over the Bundle.
             */
            extraInfo?.tryExtractCreativeId()
        else
            context.creativeId

    /**
     * Resolve the realized per-impression revenue in USD, sent as `iu` on the impression event.
     * Taken from the callback [extraInfo] `valueMicros`/`currencyCode` via [tryExtractIlrdRevenueUsd].
     */
    private fun resolveRealizedRevenueUsd(extraInfo: Bundle?): Double? =
        extraInfo?.tryExtractIlrdRevenueUsd(logger)

    // region Events

    // Bumps the session click count and sends it as `cxc` with the click event, together with
    // the winning bid's payloads and the winning attempt's post-bid outcome.
    fun trackClick(placement: String? = null, customData: String? = null, extraInfo: Bundle? = null) {
        // The count is keyed by auction id, so clicks are counted per auction within the session,
        // and each call raises it before it is sent.
        val cxc = sessionMetricsTracker.incrementAndGetClickCount(context.auction.auctionId)
        eventTelemetryTracker.trackClick(
            auction = auctionContext(placement, customData),
            auctionPayload = context.auctionPayload,
            bidPayload = context.bidPayload,
            clickCount = cxc,
            creativeId = resolveCreativeId(extraInfo),
            mediatorAttemptPayload = context.mediatorAttemptPayload,
            postBidAttempted = context.orchestrationOutcome?.postBidAttempted,
        )
    }

    fun trackDestroyed(reason: String) {
        // The first caller flips the flag and reports. Any later call, even with a different
        // reason, returns without emitting.
        if (!destroyed.compareAndSet(false, true)) return
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterDestroyed(
                auction = auctionContext(),
                auctionPayload = context.auctionPayload,
                mediatorAttemptPayload = context.mediatorAttemptPayload,
                bidPayload = context.bidPayload,
                reason = reason,
            ),
        )
    }

    /**
     * Emit an [TelemetryMetric.AdapterError] metric for a post-load ad-runtime error,
     * plus an error event carrying the message and the cause's stack trace.
     */
    fun trackError(error: CloudXError) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(
                auction = auctionContext(),
                auctionPayload = context.auctionPayload,
                mediatorAttemptPayload = context.mediatorAttemptPayload,
                bidPayload = context.bidPayload,
                error = error.toTelemetryError(),
            ),
        )
        // When the error has no cause, details is null and the event carries only the message.
        eventTelemetryTracker.trackError(
            message = error.message,
            details = error.cause?.stackTraceToString(),
        )
    }

    fun trackImpression(
        placement: String? = null,
        customData: String? = null,
        extraInfo: Bundle? = null,
    ) {
        // Set before any counters or telemetry, so it stays true even if a later step throws.
        didFireImpression = true
        sessionMetricsTracker.recordImpression(context.adType)
        // Time-to-first-ad is emitted only when the session tracker returns a value; on a null
        // result nothing is sent.
        sessionMetricsTracker.maybeRecordFirstImpression()?.let { msToFirst ->
            metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(msToFirst))
        }
        eventTelemetryTracker.trackImpression(
            auction = auctionContext(placement, customData),
            auctionPayload = context.auctionPayload,
            bidPayload = context.bidPayload,
            creativeId = resolveCreativeId(extraInfo),
            realizedRevenueUsd = resolveRealizedRevenueUsd(extraInfo),
            mediatorAttemptPayload = context.mediatorAttemptPayload,
            postBidAttempted = context.orchestrationOutcome?.postBidAttempted,
            bidOutcomes = context.bidOutcomes.takeBidOutcomes(context.auction.auctionId),
            cachedBidReuse = context.cachedBidReuse,
        )
        // The feed is optional; when present it receives the raw extraInfo, which may be null.
        realizedPriceFeed?.let { feed ->
            feed.acceptGooglePaidEvent(extraInfo)
        }
    }

    /**
     * Report an impression that the adapter fired before the ad finished loading.
     */
    fun trackImpressionBeforeLoad(placement: String? = null, customData: String? = null) {
        // Only a metric is sent: session counters, didFireImpression and the impression event are
        // all left untouched.
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterImpressionBeforeLoad(
                auction = auctionContext(placement, customData),
                auctionPayload = context.auctionPayload,
                mediatorAttemptPayload = context.mediatorAttemptPayload,
                bidPayload = context.bidPayload,
            ),
        )
    }

    fun trackReward(
        reward: CloudXReward,
        placement: String? = null,
        customData: String? = null,
        extraInfo: Bundle? = null,
    ) {
        // Unlike clicks and impressions, a reward touches no session counter and sends no bid
        // outcomes.
        eventTelemetryTracker.trackReward(
            auction = auctionContext(placement, customData),
            auctionPayload = context.auctionPayload,
            bidPayload = context.bidPayload,
            rewardAmount = reward.amount,
            rewardLabel = reward.label,
            creativeId = resolveCreativeId(extraInfo),
            mediatorAttemptPayload = context.mediatorAttemptPayload,
            postBidAttempted = context.orchestrationOutcome?.postBidAttempted,
        )
    }

    // endregion
}

/**
 * Tries the snake_case key first and treats blank as absent. For example, creative_id "" with
 * creativeId "abc" yields "abc", and if both are blank or missing the result is null.
 */
private fun Bundle.tryExtractCreativeId(): String? =
    getString("creative_id")?.takeIf { it.isNotBlank() }
        ?: getString("creativeId")?.takeIf { it.isNotBlank() }

/**
 * Revenue in USD from `valueMicros`; a non-USD `currencyCode` is logged and the micros are used unconverted.
 */
private fun Bundle.tryExtractIlrdRevenueUsd(logger: CloudXLogger): Double? {
    // A missing key yields null, so no revenue is sent. A key holding a non-long value still
    // passes this check, and getLong then returns 0.
    if (!containsKey("valueMicros")) return null
    val valueMicros = getLong("valueMicros")
    val currencyCode = getString("currencyCode")
    if (!currencyCode.isNullOrBlank() && currencyCode != "USD") {
        logger.w("ILRD currency $currencyCode != USD; using raw micros without conversion")
    }
    // Micros to units: 1_500_000 becomes 1.5. With currencyCode EUR and 2_000_000 micros, the
    // warning is logged and 2.0 is still returned as if it were USD.
    return valueMicros / 1_000_000.0
}
