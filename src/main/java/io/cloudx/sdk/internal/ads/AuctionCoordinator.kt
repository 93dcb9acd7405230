package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.banner.AdaptiveBannerRequest
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidResponse
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.nonBidSummary
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.withContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * High-level orchestrator for coordinating an ad auction.
 *
 * This class ties together load-phase setup, bid auction, telemetry tracking, and error handling.
 * It delegates to specialized services while maintaining the overall auction flow.
 */
internal class AuctionCoordinator(
    private val appKey: String,
    private val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val bidSignalsProvider: BidSignalsProvider,
    private val pubBidRequestExtrasProvider: () -> Map<String, Any?> = { emptyMap() },
    private val neftaServiceProvider: () -> CXNeftaService? = { null },
    private val arbiterEnabled: Boolean = false,
    private val bidApi: BidApi,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val bidTokenRefiller: BidTokenRefiller? = null,
    private val adaptiveRequestProvider: () -> AdaptiveBannerRequest? = { null },
    private val loadSnapshotProvider: () -> CXResult<AuctionLoadSnapshot>? = { null },
) {

    private val logger: CloudXLogger = CXLogger.forAdUnit("AuctionCoordinator", adUnitId)

    /**
     * Runs a full auction cycle.
     *
     * @param auctionId Unique identifier for this auction
     * @param loadStartTimeMs Timestamp when load() was called (0 if not tracking)
     * @param orchestrationId Flow id assigned at the load boundary (null outside mediation).
     * @param mediatorAttemptPayload Serialized mediator attempt metadata (empty outside mediation).
     * @param loadSnapshot Snapshot captured at the load boundary. When null the coordinator falls back to
     * calling [loadSnapshotProvider] and, if that also returns null, runs without a snapshot.
     */
    suspend fun runAuction(
        auctionId: String,
        loadStartTimeMs: Long = 0,
        orchestrationId: String? = null,
        mediatorAttemptPayload: String = "",
        loadSnapshot: AuctionLoadSnapshot? = null,
    ): CXResult<Auction> {
        // Resolve the snapshot once; a provider failure rejects the load without a bid request.
        val resolvedSnapshot = loadSnapshot ?: when (val provided = loadSnapshotProvider()) {
            null -> null
            is CXResult.Success -> provided.value
            is CXResult.Failure -> {
                logger.w("Load rejected: ${provided.error.message}")
                // The provider's failure is returned as the auction result, so no metrics,
                // telemetry or bid request happen for this load.
                return provided
            }
        }

        // Null when no snapshot is available.
        val origin = resolvedSnapshot?.origin(adUnitId, auctionId, adUnitName)

        // Track LoadToBid metric if start time provided
        if (loadStartTimeMs > 0) {
            // Only tracked when the caller supplied a start time, since 0 means load timing is not
            // being tracked.
            val elapsed = timeProvider.uptimeMillis() - loadStartTimeMs
            metricsTelemetryTracker.track(TelemetryMetric.LoadToBid(elapsed))
        }

        // Track BidToAuction metric
        val bidStartTime = timeProvider.uptimeMillis()

        // Create bid request payload. The adaptive-banner request comes from the caller.
        val adaptiveRequest = adaptiveRequestProvider()
        // Snapshot bidders, when present, become the coroutine context for building the payload;
        // without a snapshot the caller's context is kept unchanged.
        val bidRequestPayload = withContext(resolvedSnapshot?.bidders ?: EmptyCoroutineContext) {
            val resolvedNeftaService = when {
                // When the snapshot disables Nefta, the provider is never consulted.
                resolvedSnapshot != null && !resolvedSnapshot.neftaEnabled -> null
                else -> neftaServiceProvider()
            }
            // A snapshot's arbiter flag overrides the constructor default; the default applies
            // only when no snapshot was resolved.
            val resolvedArbiterEnabled = resolvedSnapshot?.arbiterEnabled ?: arbiterEnabled
            bidSignalsProvider.createBidRequestPayload(
                auctionId = auctionId,
                adUnitId = adUnitId,
                adType = adType,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
                neftaService = resolvedNeftaService,
                arbiterEnabled = resolvedArbiterEnabled,
                orchestrationId = orchestrationId,
                configPayloadToken = origin?.configPayload,
                adaptiveRequest = adaptiveRequest,
            )
        }

        // Measures only payload construction, from the time sampled before it until the payload is
        // ready.
        val bidToAuctionTime = timeProvider.uptimeMillis() - bidStartTime
        metricsTelemetryTracker.track(TelemetryMetric.BidToAuction(bidToAuctionTime))

        // The telemetry context is built before the bid request so the same context goes to the
        // bid API and to the BidRequest event.
        val telemetryAuctionContext = origin?.toTelemetryAuctionContext(adType = adType, orchestrationId = orchestrationId)
        // Fallback when no origin is available.
            ?: TelemetryAuctionContext(
                auctionId = auctionId,
                adUnitId = adUnitId,
                orchestrationId = orchestrationId,
                adUnitType = adType.name,
                adUnitName = adUnitName,
                mediatorName = "cloudx",
            )

        // Let the refiller top up the token slots this request used.
        if (bidRequestPayload.emptiedTokenSlots.isNotEmpty()) {
            // Runs before the bid request is sent, and only when the payload reports emptied
            // slots, so a refiller is never called with an empty list.
            bidTokenRefiller?.onBidRequestSent(bidRequestPayload.emptiedTokenSlots)
        }
        val bidResponseResult = bidApi.requestBid(appKey, bidRequestPayload, telemetryAuctionContext, resolvedSnapshot?.bidApiSettings, mediatorAttemptPayload = mediatorAttemptPayload)

        // A NO_FILL failure for an auction with an origin carries the origin's config payload.
        val normalizedResult = if (origin != null && bidResponseResult is CXResult.Failure && bidResponseResult.error.code == CloudXErrorCode.NO_FILL) {
            // A NO_FILL error that is not a CXError is rebuilt with the same code, message and
            // cause so the origin's config payload is still attached.
            val cloudXError = bidResponseResult.error as? CXError
            (cloudXError?.copy(configPayload = origin.configPayload)
                ?: CXError(
                    code = CloudXErrorCode.NO_FILL,
                    message = bidResponseResult.error.message,
                    cause = bidResponseResult.error.cause,
                    configPayload = origin.configPayload,
                )).toFailure()
        } else {
            bidResponseResult
        }

        // Track BidRequest event (use auction payload from successful bid response when available)
        val auctionPayload = when (normalizedResult) {
            is CXResult.Success -> normalizedResult.value.auctionPayload
            else -> ""
        }
        // Tracked for both success and failure; failures report an empty auction payload, and this
        // happens after NO_FILL normalization.
        eventTelemetryTracker.trackBidRequest(telemetryAuctionContext, auctionPayload, mediatorAttemptPayload)

        return when (normalizedResult) {
            is CXResult.Success -> {
                val bidResponse = normalizedResult.value
                val auction = toAuction(
                    bidResponse = bidResponse,
                    auctionId = auctionId,
                    orchestrationId = orchestrationId,
                    mediatorAttemptPayload = mediatorAttemptPayload,
                    adaptiveRequest = bidRequestPayload.adaptiveRequest,
                    // Null when no snapshot is available.
                    adapterLoadTimeoutMillis = resolvedSnapshot?.adapterLoadTimeoutMillis,
                    adLoadFallbackTimeoutMillis = resolvedSnapshot?.adLoadFallbackTimeoutMillis,
                    origin = origin,
                    postBidEnabled = resolvedSnapshot?.postBidEnabled,
                )
                // A successful bid response with no bids across all seat bids is turned into
                // NO_FILL, with a non-bid summary appended when one exists.
                if (auction.bids.isEmpty()) {
                    val noBidReason = nonBidSummary(bidResponse)?.let { "No bids to load. $it" } ?: "No bids to load"
                    CXError(CloudXErrorCode.NO_FILL, noBidReason, null, configPayload = origin?.configPayload).toFailure()
                } else {
                    auction.toSuccess()
                }
            }

            is CXResult.Failure -> normalizedResult
        }
    }

    // Flattens all seat bids into one list sorted ascending by rank; the sort is stable, so bids
    // with equal rank keep their response order.
    private fun toAuction(
        bidResponse: BidResponse,
        auctionId: String,
        orchestrationId: String?,
        mediatorAttemptPayload: String,
        adaptiveRequest: AdaptiveBannerRequest?,
        adapterLoadTimeoutMillis: Long?,
        adLoadFallbackTimeoutMillis: Long?,
        origin: FillOrigin?,
        postBidEnabled: Boolean?,
    ): Auction {
        // Build bids sorted by rank
        val bids = bidResponse.seatBids
            .asSequence()
            .flatMap { it.bids }
            .sortedBy { it.rank }
            .toList()
        return Auction(
            auctionId = auctionId,
            bids = bids,
            auctionPayload = bidResponse.auctionPayload,
            arbiterAuctionPayload = bidResponse.arbiterAuctionPayload,
            orchestrationId = orchestrationId,
            mediatorAttemptPayload = mediatorAttemptPayload,
            bidReceivedAtElapsedRealtime = bidResponse.receivedAtElapsedRealtime,
            adaptiveRequest = adaptiveRequest,
            adapterLoadTimeoutMillis = adapterLoadTimeoutMillis,
            adLoadFallbackTimeoutMillis = adLoadFallbackTimeoutMillis,
            origin = origin,
            postBidEnabled = postBidEnabled,
        )
    }
}
