package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.isNonRetryableClientError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.cachedbid.CachedBidReuseMark
import io.cloudx.sdk.internal.mediator.OrchestrationOutcome
import io.cloudx.sdk.internal.mediator.OrchestratorAttemptIdentity
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import io.cloudx.sdk.internal.wire.v2.forTelemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Public API for event telemetry (init, impression, click, error and auction events).
 * Each event is posted as JSON to its configured endpoint; failed events are persisted for retry.
 * Nothing is sent if the endpoint is null.
 */
internal class EventTelemetryTracker(
    private val sdkBlockProvider: SDKBlockProvider,
    @Volatile private var configPayload: String,
    @Volatile private var endpoints: EventTelemetryEndpoints,
    private val api: EventTelemetryApi,
    private val pendingEventStore: CXPendingEventStore<PendingTelemetryEvent>,
    private val trustedClock: TrustedClock,
    @Volatile private var oncePerAuctionEvents: Set<String> = emptySet(),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTelemetryTracker"),
    private val liveFields: () -> LiveTelemetryFields = LiveTelemetryFields.Companion::read,
) {
    /**
     * Dedup key: one entry per auction and event type.
     */
    private data class AuctionEventKey(val auctionId: String, val eventType: String)

    private val logger = CXLogger.forComponent("EventTelemetryTracker")
    private val sentAuctionEvents = mutableSetOf<AuctionEventKey>()

    /**
     * Serializes the per-bid outcomes, or returns null to omit the array.
     *
     * Entries without a `bidTelemetryPayload` are dropped. Exactly one remaining entry must
     * have `outcome = "served"`, or none when the auction was mediated by a non-cloudx
     * mediator; otherwise the array is omitted (the event still sends).
     */
    private fun bidOutcomesJson(
        outcomes: List<TelemetryBidOutcome>?,
        auction: TelemetryAuctionContext,
    ): JSONArray? {
        outcomes ?: return null
        // True when a non-cloudx mediator ran this orchestration.
        val singleBidIm =
            !auction.orchestrationId.isNullOrBlank() &&
                !auction.mediatorName.isNullOrBlank() &&
                auction.mediatorName != "cloudx"
        /**
         * Entries without a bid payload are removed before the served count, so a served entry
         * with an empty bid payload counts as no served entry.
         */
        val entries = outcomes.filter { it.bidPayload.isNotEmpty() }.takeIf { it.isNotEmpty() } ?: return null
        val servedCount = entries.count { it.outcome == TelemetryBidOutcome.Outcome.SERVED }
        // Mediated events carry no served entry; all others need exactly one.
        if (servedCount != (if (singleBidIm) 0 else 1)) return null
        val array = JSONArray()
        entries.forEach { entry ->
            val obj =
                JSONObject()
                    .put("bidTelemetryPayload", entry.bidPayload)
                    .put("outcome", entry.outcome.wire)
            // The auction payload is omitted when empty.
            if (entry.auctionPayload.isNotEmpty()) {
                obj.put("auctionTelemetryPayload", entry.auctionPayload)
            }
            array.put(obj)
        }
        return array
    }

    /**
     * Builds the fields shared by every outgoing telemetry event: `header`, the `sdk` block,
     * and the config payload when non-empty. Callers add event-specific fields in [block].
     * The event is built and sent on [scope].
     */
    private fun postAsync(
        url: String?,
        config: String? = null,
        block: JSONObject.() -> Unit,
    ) {
        // A null endpoint means the event is neither built nor sent nor persisted.
        val destination = url ?: return
        // The clock, live fields and fallback config are read on the calling thread, before the
        // launch, so the event records the moment of the call and the config in force then, even
        // if updatePayload runs before the coroutine starts.
        val nowMs = trustedClock.now()
        val liveFields = liveFields()
        val resolvedConfig = config ?: configPayload

        scope.launch {
            val event = JSONObject()
            val header = newTelemetryHeader(clientTrustedTimestamp = nowMs)
            liveFields.putInto(header)
            event.put("header", header)
            event.put("sdk", sdkBlockProvider.create().forTelemetry().toJson())
            if (resolvedConfig.isNotEmpty()) event.put("configTelemetryPayload", resolvedConfig)
            event.block()
            // The event is serialized once, after block() has added every field, so the persisted
            // copy matches the posted body exactly.
            sendAndPersistOnFailure(destination, listOf(event), listOf(PendingTelemetryEvent(destination, event.toString())))
        }
    }

    /**
     * Posts an auction-scoped event to a single [url].
     * Skips the event entirely if [eventType] is in [oncePerAuctionEvents] and has
     * already been sent for [auction]'s auctionId.
     * URL resolution and config payload fallback are handled by the caller / postAsync.
     */
    private fun postAuctionEvent(
        url: String?,
        eventType: String,
        auction: TelemetryAuctionContext,
        block: JSONObject.() -> Unit,
    ) {
        if (eventType in oncePerAuctionEvents) {
            val key = AuctionEventKey(auction.auctionId, eventType)
            // The check and the insert are one atomic add under the lock, so two threads racing on
            // the same auction and event type cannot both pass. The key stays until
            // clearAuctionDedup runs for that auctionId, so the set grows with every auction that
            // is never cleared.
            val isNew = synchronized(sentAuctionEvents) { sentAuctionEvents.add(key) }
            if (!isNew) {
                logger.d("Suppressing duplicate $eventType for auction ${auction.auctionId}")
                return
            }
        }
        // The auction's config payload is passed, and postAsync falls back to the tracker-wide
        // payload when it is null.
        postAsync(url, auction.configPayload) { block() }
    }

    /**
     * Adds a `bid` sub-object with the client-side bid fields (creativeId, realizedRevenueUsd,
     * revenuePrecision). Skipped entirely when no field is set.
     */
    private fun JSONObject.putClientBidFields(
        creativeId: String? = null,
        realizedRevenueUsd: Double? = null,
        revenuePrecision: String? = null,
    ) {
        val bid = JSONObject()
        if (!creativeId.isNullOrBlank()) bid.put("creativeId", creativeId)
        realizedRevenueUsd?.let { bid.put("realizedRevenueUsd", it) }
        if (!revenuePrecision.isNullOrBlank()) bid.put("revenuePrecision", revenuePrecision)
        // An empty bid object is never attached.
        if (bid.length() > 0) put("bid", bid)
    }

    /**
     * Stamps orchestration-wide context onto a result-time event payload.
     * [summary] adds attempt telemetry fields; [postBidAttempted] is added when non-null.
     */
    private fun JSONObject.putOrchestrationSummary(
        summary: OrchestrationOutcome.Summary?,
        postBidAttempted: Boolean?,
    ) {
        if (summary != null) {
            put("attemptCount", summary.attemptCount)
            put("attemptLoadCount", summary.attemptLoadCount)
            // NaN or infinite sums are left out, because JSONObject.put rejects non-finite
            // doubles.
            val attemptLoadPriceSum: Number? = summary.attemptLoadPriceSum.takeIf { it.isFinite() }
            attemptLoadPriceSum?.let { loadSum ->
                put("attemptLoadPriceSum", loadSum.toDouble())
            }
        }
        if (postBidAttempted != null) {
            put("postBidAttempted", postBidAttempted)
        }
    }

    /**
     * Sends [events] to [url] and persists them on a retryable failure. Skips storing on
     * client errors since those indicate malformed payloads that will never succeed.
     */
    private suspend fun sendAndPersistOnFailure(
        url: String,
        events: List<JSONObject>,
        pendingEvents: List<PendingTelemetryEvent>,
    ) {
        val result = api.post(url, events)
        // Only retryable failures are stored. A client error is logged and dropped, because
        // resending the same body would fail the same way. A success adds nothing to the store.
        if (result is CXResult.Failure && !result.error.code.isNonRetryableClientError()) {
            logger.d("Persisting ${pendingEvents.size} failed telemetry events for retry")
            pendingEvents.forEach { pendingEventStore.append(it) }
        } else if (result is CXResult.Failure) {
            logger.w("Discarding ${pendingEvents.size} telemetry events after client error")
        }
    }

    /**
     * Drops every recorded event type for this auction, so the once-per-auction events can be sent
     * again for the same auctionId.
     */
    fun clearAuctionDedup(auctionId: String) {
        synchronized(sentAuctionEvents) {
            sentAuctionEvents.removeAll { it.auctionId == auctionId }
        }
    }

    /**
     * Reads all pending events and re-sends them. Persists failures again.
     */
    fun retryPendingEvents() {
        scope.launch {
            // Group all events by endpoint URL so each gets a single POST
            val allPending = pendingEventStore.readAllAndClear()
            if (allPending.isEmpty()) return@launch
            logger.d("Retrying ${allPending.size} pending telemetry events")
            allPending.groupBy { it.endpointUrl }
                .forEach { (url, eventsWithMeta) ->
                    // Re-parse the stored JSON strings; unparsable entries are skipped.
                    @Suppress("SafeCatch")
                    val jsonArray =
                        eventsWithMeta.mapNotNull { eventWithMeta ->
                            runCatching { JSONObject(eventWithMeta.event) }.getOrNull()
                        }
                    // The stored entries are passed unfiltered, so an entry whose JSON could not
                    // be parsed is not in the posted batch but is stored again if the batch fails
                    // with a retryable error.
                    sendAndPersistOnFailure(url, jsonArray, eventsWithMeta)
                }
        }
    }

    /**
     * Tracks ad revenue.
     *
     * When [orchestratorAttempt] is non-null, a top-level `auction` block carrying the
     * orchestrator's `auctionId` and any non-null `orchestrationId` is attached.
     *
     * [orchestratorAttempt]'s config payload, when present, takes precedence over
     * [configPayload]. Null falls back to the tracker-wide payload.
     */
    fun trackAdRevenue(
        adRevenue: JSONObject,
        auctionPayload: String? = null,
        orchestratorAttempt: OrchestratorAttemptIdentity? = null,
        configPayload: String? = null,
    ) {
        // The attempt's config payload wins over the explicit argument. When both are null,
        // postAsync falls back to the tracker-wide payload.
        postAsync(endpoints.adRevenue, orchestratorAttempt?.configPayload ?: configPayload) {
            put("adRevenue", adRevenue)
            if (!auctionPayload.isNullOrEmpty()) put("auctionTelemetryPayload", auctionPayload)
            orchestratorAttempt?.let { attempt ->
                put(
                    "auction",
                    JSONObject().apply {
                        put("auctionId", attempt.auctionId)
                        attempt.orchestrationId?.let { put("orchestrationId", it) }
                    },
                )
            }
        }
    }

    /**
     * Tracks a bid-request event. Deduped per auctionId when "bidReq" is in
     * [oncePerAuctionEvents].
     *
     * [auctionPayload] and [mediatorAttemptPayload] are omitted when empty.
     */
    fun trackBidRequest(
        auction: TelemetryAuctionContext,
        auctionPayload: String = "",
        mediatorAttemptPayload: String = "",
    ) {
        postAuctionEvent(
            url = endpoints.bidReq,
            eventType = "bidReq",
            auction = auction,
        ) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
        }
    }

    fun trackClick(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        clickCount: Int,
        creativeId: String? = null,
        mediatorAttemptPayload: String = "",
        postBidAttempted: Boolean? = null,
    ) {
        postAuctionEvent(
            url = endpoints.click,
            eventType = "click",
            auction = auction,
        ) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("clickCount", clickCount)
            putClientBidFields(creativeId = creativeId)
            postBidAttempted?.let { put("postBidAttempted", it) }
        }
    }

    fun trackError(
        message: String,
        details: String?,
    ) {
        postAsync(endpoints.error) {
            put("message", message)
            if (!details.isNullOrBlank()) put("details", details)
        }
    }

    /**
     * Tracks an impression. [bidPayload] carries the winner's bid payload and is omitted
     * when empty.
     *
     * [bidOutcomes] tags each bid with its outcome; the array is omitted when null or when
     * it does not satisfy the served-entry rule in [bidOutcomesJson].
     *
     * [postBidAttempted] is added to the event root when non-null.
     */
    fun trackImpression(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        creativeId: String? = null,
        realizedRevenueUsd: Double? = null,
        revenuePrecision: String? = null,
        mediatorAttemptPayload: String = "",
        postBidAttempted: Boolean? = null,
        bidOutcomes: List<TelemetryBidOutcome>? = null,
        cachedBidReuse: CachedBidReuseMark? = null,
    ) {
        postAuctionEvent(
            url = endpoints.impression,
            eventType = "impression",
            auction = auction,
        ) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) {
                put("bidTelemetryPayload", bidPayload)
            }
            putClientBidFields(creativeId, realizedRevenueUsd, revenuePrecision)
            bidOutcomesJson(bidOutcomes, auction)?.let { put("bidOutcomes", it) }
            postBidAttempted?.let { put("postBidAttempted", it) }
            cachedBidReuse?.let { put("cachedBidReuse", it.toJson()) }
        }
    }

    fun trackInit() {
        postAsync(endpoints.init) {}
    }

    /**
     * Tracks an integration-path event. Flat shape: header + sdk + caller-supplied flat
     * fields, posted to [EventTelemetryEndpoints.gamAuctionResult].
     *
     * [source] identifies the integration and [event] is the event name.
     * [payloadJson] is additional flat fields merged onto the root, shallow via
     * `JSONObject.put`. Reserved root keys and keys already present are dropped with a
     * warning; an unparsable payload adds nothing.
     */
    fun trackIntegrationEvent(
        source: String,
        event: String,
        payloadJson: String,
    ) {
        postAsync(endpoints.gamAuctionResult) {
            put("source", source)
            put("event", event)
            // An unparsable payload yields null, so only source and event are added.
            val payload = runCatching { JSONObject(payloadJson) }.getOrNull()
            payload?.keys()?.forEach { key ->
                if (key in reservedIntegrationKeys || has(key)) {
                    logger.w("Dropping reserved key '$key' from integration payload")
                } else {
                    put(key, payload.get(key))
                }
            }
        }
    }

    // Keys reserved on the integration-event root — merging a payload that shares any
    // of these would overwrite envelope fields.
    private val reservedIntegrationKeys = setOf("header", "sdk", "configTelemetryPayload", "source", "event")

    /**
     * Tracks a successful load. Deduped per auctionId when "loadSuccess" is in
     * [oncePerAuctionEvents].
     */
    fun trackLoadSuccess(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        mediatorAttemptPayload: String = "",
        cachedBidReuse: CachedBidReuseMark? = null,
    ) {
        postAuctionEvent(
            url = endpoints.loadSuccess,
            eventType = "loadSuccess",
            auction = auction,
        ) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            cachedBidReuse?.let { put("cachedBidReuse", it.toJson()) }
        }
    }

    /**
     * Tracks a loss. [bidPayload] is the losing bid's payload. [lossReason] and [error]
     * carry the specific reason and SDK error code.
     */
    fun trackLoss(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        lossReason: LossReason,
        error: CloudXError? = null,
        mediatorAttemptPayload: String = "",
    ) {
        postAuctionEvent(
            url = endpoints.loss,
            eventType = "loss",
            auction = auction,
        ) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("lossReason", lossReason.code)
            if (error != null) {
                put("errorCode", error.code.code)
                put("errorMessage", error.message)
            }
        }
    }

    /**
     * Tracks a per-adapter mediator attempt. The price and revenue precision are only sent
     * for successful attempts with a finite, non-negative price.
     */
    fun trackMediatorAttempt(
        auction: TelemetryAuctionContext,
        auctionPayload: String = "",
        bidPayload: String = "",
        durationMs: Long,
        priceUsd: Double? = null,
        revenuePrecision: String? = null,
        floorUsd: Double? = null,
        error: CloudXError? = null,
        mediatorAttemptPayload: String = "",
    ) {
        postAsync(
            url = endpoints.mediatorAttempt,
            config = auction.configPayload,
        ) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("durationMs", durationMs)
            // Price and precision are sent only for successful attempts with a finite,
            // non-negative price. A negative, NaN or infinite price drops both fields.
            if (error == null && priceUsd != null && priceUsd.isFinite() && priceUsd >= 0.0) {
                put("priceUsd", priceUsd)
                if (!revenuePrecision.isNullOrBlank()) put("revenuePrecision", revenuePrecision)
            }
            floorUsd?.let { floor ->
                if (floor.isFinite() && floor >= 0.0) put("floorUsd", floor)
            }
            if (error != null) {
                put("errorCode", error.code.code)
                put("errorMessage", error.message)
            }
        }
    }

    /**
     * Tracks orchestration start.
     *
     * The payload carries the orchestrator's `orchestrationId` plus the request's
     * `adUnitId` / `adUnitType` / `adUnitName` (when available).
     */
    fun trackOrchestrationStart(
        orchestrationId: String,
        adUnitId: String,
        adUnitType: String,
        adUnitName: String?,
        configPayload: String? = null,
    ) {
        postAsync(
            url = endpoints.orchestrationStart,
            config = configPayload,
        ) {
            put(
                "auction",
                JSONObject().apply {
                    put("orchestrationId", orchestrationId)
                    put("adUnitId", adUnitId)
                    put("adUnitType", adUnitType)
                    adUnitName?.let { put("adUnitName", it) }
                },
            )
        }
    }

    /**
     * Tracks the completed orchestrator selection with its duration, orchestration summary,
     * price (when finite and non-negative) and auction context.
     */
    fun trackOrchestratorSelection(
        auction: TelemetryAuctionContext,
        auctionPayload: String = "",
        bidPayload: String = "",
        durationMs: Long,
        mediatorAttemptPayload: String = "",
        summary: OrchestrationOutcome.Summary? = null,
        postBidAttempted: Boolean? = null,
        priceUsd: Double? = null,
    ) {
        postAsync(url = endpoints.orchestratorSelection, config = auction.configPayload) {
            put("durationMs", durationMs)
            // postBidAttempted applied via putOrchestrationSummary (null-safe).
            putOrchestrationSummary(summary, postBidAttempted)
            priceUsd?.let { price ->
                if (price.isFinite() && price >= 0.0) put("priceUsd", price)
            }
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
        }
    }

    /**
     * Tracks a failed orchestrator selection. Carries the same orchestration-wide summary
     * fields (`attemptCount`, `attemptLoadCount`, `attemptLoadPriceSum`, `postBidAttempted`)
     * as the success event, plus the error code and message.
     */
    fun trackOrchestratorSelectionFailure(
        orchestrationId: String,
        adUnitId: String,
        adUnitType: String,
        adUnitName: String?,
        error: CloudXError,
        durationMs: Long,
        configPayload: String? = null,
        summary: OrchestrationOutcome.Summary? = null,
        postBidAttempted: Boolean? = null,
    ) {
        postAsync(
            url = endpoints.orchestratorSelection,
            config = configPayload,
        ) {
            put("durationMs", durationMs)
            putOrchestrationSummary(summary, postBidAttempted)
            put(
                "auction",
                JSONObject().apply {
                    put("orchestrationId", orchestrationId)
                    put("adUnitId", adUnitId)
                    put("adUnitType", adUnitType)
                    adUnitName?.let { put("adUnitName", it) }
                },
            )
            put("errorCode", error.code.code)
            put("errorMessage", error.message)
        }
    }

    fun trackReward(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        rewardAmount: Int,
        rewardLabel: String,
        creativeId: String? = null,
        mediatorAttemptPayload: String = "",
        postBidAttempted: Boolean? = null,
    ) {
        postAuctionEvent(
            url = endpoints.reward,
            eventType = "reward",
            auction = auction,
        ) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            put("rewardAmount", rewardAmount)
            put("rewardLabel", rewardLabel)
            putClientBidFields(creativeId = creativeId)
            postBidAttempted?.let { put("postBidAttempted", it) }
        }
    }

    fun updateEndpoints(endpoints: EventTelemetryEndpoints) {
        this.endpoints = endpoints
    }

    /** Reloads dedup scope, retry policy, and pending-store size limit from the events config. */
    fun updateEventsConfig(config: TelemetryEventsConfig) {
        // Swapping the set does not clear the keys already recorded. An event type removed from
        // the set stops being deduped from the next call onwards.
        oncePerAuctionEvents = config.oncePerAuctionEvents
        // The delay is converted from seconds to milliseconds and truncated toward zero, for
        // example 1.5 s gives 1500 ms and 0.0004 s gives 0.
        api.updateRetry(config.maxRetries, (config.retryBaseDelaySeconds * 1000).toLong())
        pendingEventStore.updateMaxFileSizeBytes(config.maxPendingStoreSizeBytes)
    }

    fun updatePayload(configPayload: String) {
        this.configPayload = configPayload
    }
}
