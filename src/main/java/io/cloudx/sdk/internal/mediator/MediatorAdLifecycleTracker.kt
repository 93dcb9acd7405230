/*
 * Turns a mediated ad wrapper's lifecycle callbacks for one auction attempt into session counters,
 * event telemetry and metrics. Most tracking methods build their auction context by copying the
 * attempt context with the placement, custom data and network name from the callback's
 * MediatorAdLifecycleData, so the shared attempt context itself is never changed. The optional
 * collaborators (impression registry, orchestration outcome, realized price feed) are
 * null-checked, so a tracker built with only the required trackers still reports events.
 * Registration state is guarded by the instance lock, while the shown and destroyed flags are
 * atomics used without it.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Attempt-scoped accounting/telemetry adapter for mediated format wrappers.
 */
internal class MediatorAdLifecycleTracker(
    private val attemptContext: TelemetryAuctionContext,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    /** `null` skips managed registration. */
    private val orchestratorImpressionRegistry: OrchestratorImpressionRegistry? = null,
    private val mediatorAttemptPayload: String = "",
    private val orchestrationOutcome: OrchestrationOutcome? = null,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
) {

    /**
     * Flipped once by trackDestroyed; its compareAndSet lets only the first destroy report reach
     * metrics, whichever thread calls.
     */
    private val destroyed = AtomicBoolean(false)
    /**
     * Set by trackImpression and never cleared; it stops releaseSelection from forgetting a shown
     * ad's registration and backs didFireImpression.
     */
    private val shown = AtomicBoolean(false)
    private var registrationClosed = false

    val didFireImpression get() = shown.get()

    /**
     * Registers the loaded ad at most once; later load callbacks never replace
     * the registered identity.
     */
    @Synchronized
    fun registerLoadedAd(adInfo: CloudXMediatorAdInfo, mediationAuctionId: String? = null) {
        if (registrationClosed) return
        // Closed before the mediator-name check, so an attempt without a mediator name also ends
        // registration on its first call.
        registrationClosed = true
        val mediatorName = attemptContext.mediatorName ?: return
        // With a null registry nothing is recorded, yet registration is still closed for this
        // tracker.
        orchestratorImpressionRegistry?.record(
            platform = mediatorName,
            mediatorAdUnitId = adInfo.mediatorAdUnitId,
            attempt = OrchestratorAttemptIdentity.from(attemptContext),
            fingerprint = MediatorAdFingerprint(
                creativeId = adInfo.creativeId,
                networkPlacement = adInfo.networkPlacement,
                mediationAuctionId = mediationAuctionId,
            ),
        )
    }

    /** Closes registration and forgets the registered ad unless it was shown. */
    @Synchronized
    fun releaseSelection() {
        registrationClosed = true
        // Forgets by this attempt's auction id; an ad already shown keeps its entry.
        if (!shown.get()) orchestratorImpressionRegistry?.forget(attemptContext.auctionId)
    }

    fun trackClick(data: MediatorAdLifecycleData) {
        // The counter is keyed by the attempt's auction id, so every click on this attempt shares
        // one count.
        val clickCount = sessionMetricsTracker.incrementAndGetClickCount(attemptContext.auctionId)
        eventTelemetryTracker.trackClick(
            auction = auction(data),
            auctionPayload = "",
            bidPayload = "",
            clickCount = clickCount,
            creativeId = data.creativeId,
            mediatorAttemptPayload = mediatorAttemptPayload,
            postBidAttempted = orchestrationOutcome?.postBidAttempted,
        )
    }

    fun trackDestroyed(reason: String, data: MediatorAdLifecycleData?) {
        // Only the first call, from any thread, passes; later destroy reasons are dropped. With
        // null data the bare attempt context is reported, without placement or network name.
        if (!destroyed.compareAndSet(false, true)) return

        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterDestroyed(
                auction = data?.let(::auction) ?: attemptContext,
                mediatorAttemptPayload = mediatorAttemptPayload,
                reason = reason,
            )
        )
    }

    fun trackDisplayError(error: CloudXError, data: MediatorAdLifecycleData) {
        trackError(error, auction(data))
    }

    fun trackImpression(data: MediatorAdLifecycleData) {
        // Set first, ahead of the session and telemetry calls, so the ad counts as shown even if
        // one of those calls throws.
        shown.set(true)
        sessionMetricsTracker.recordImpression(adType)
        // The time-to-first-ad metric is sent only when this returns non-null, with the value
        // converted to Long.
        sessionMetricsTracker.maybeRecordFirstImpression()?.let {
            metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(it.toLong()))
        }

        // Realized revenue and its precision come from the callback data; bid outcomes are taken
        // by this attempt's auction id only when an orchestration outcome exists.
        eventTelemetryTracker.trackImpression(
            auction = auction(data),
            auctionPayload = "",
            bidPayload = "",
            creativeId = data.creativeId,
            realizedRevenueUsd = data.revenueUsd,
            revenuePrecision = data.revenuePrecision,
            mediatorAttemptPayload = mediatorAttemptPayload,
            postBidAttempted = orchestrationOutcome?.postBidAttempted,
            bidOutcomes = orchestrationOutcome?.bidOutcomes?.takeBidOutcomes(attemptContext.auctionId),
        )
    }

    fun trackLoadError(error: CloudXError) {
        // Load errors carry the bare attempt context, with no placement, custom data or network
        // name.
        trackError(error, attemptContext)
    }

    fun trackRevenue(extras: Bundle) {
        // Forwards the raw paid-event extras unchanged; with no feed configured they are dropped.
        realizedPriceFeed?.acceptGooglePaidEvent(extras)
    }

    fun trackReward(reward: CloudXReward, data: MediatorAdLifecycleData) {
        eventTelemetryTracker.trackReward(
            auction = auction(data),
            auctionPayload = "",
            bidPayload = "",
            rewardAmount = reward.amount,
            rewardLabel = reward.label,
            creativeId = data.creativeId,
            mediatorAttemptPayload = mediatorAttemptPayload,
            postBidAttempted = orchestrationOutcome?.postBidAttempted,
        )
    }

    /** Updates the registered ad's fingerprint with the latest metadata. */
    @Synchronized
    fun updateLoadedAd(adInfo: CloudXMediatorAdInfo, mediationAuctionId: String? = null) {
        // Unlike registerLoadedAd, this ignores registrationClosed and addresses the entry by
        // auction id rather than by attempt identity.
        val mediatorName = attemptContext.mediatorName ?: return
        orchestratorImpressionRegistry?.update(
            platform = mediatorName,
            mediatorAdUnitId = adInfo.mediatorAdUnitId,
            auctionId = attemptContext.auctionId,
            fingerprint = MediatorAdFingerprint(
                creativeId = adInfo.creativeId,
                networkPlacement = adInfo.networkPlacement,
                mediationAuctionId = mediationAuctionId,
            ),
        )
    }

    private fun auction(data: MediatorAdLifecycleData): TelemetryAuctionContext {
        // The copy leaves attemptContext untouched; the network name becomes winningBidderName,
        // and null fields in data overwrite the context's values with null.
        return attemptContext.copy(
            placement = data.placement,
            customData = data.customData,
            winningBidderName = data.networkName,
        )
    }

    private fun trackError(error: CloudXError, auction: TelemetryAuctionContext) {
        // Each error feeds two trackers: first the metric with the auction context, then the
        // event.
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(
                auction = auction,
                mediatorAttemptPayload = mediatorAttemptPayload,
                error = error.toTelemetryError(),
            )
        )
        // Details hold the cause's full stack trace when a cause exists; otherwise they are null.
        eventTelemetryTracker.trackError(
            message = error.message,
            details = error.cause?.stackTraceToString(),
        )
    }
}
