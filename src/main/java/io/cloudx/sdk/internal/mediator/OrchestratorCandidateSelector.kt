/*
 * Picks one loaded ad out of several orchestration candidates by converting each to an arbiter bid
 * and letting the arbiter coordinator choose. select first drops AdMob mediator candidates that
 * lack an ad unit ID, then returns directly when at most one remains. Otherwise it builds a bid
 * per candidate, runs the arbiter through a callback bridged to a coroutine, and maps the winning
 * bid back to its candidate.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.LoadPublisherExtras
import io.cloudx.sdk.internal.arbiter.CXArbiterCoordinator
import io.cloudx.sdk.internal.bid.googleEstimatedEcpm
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Both dependencies are constructor defaults so they can be replaced; the default eCPM source
 * reads publisher extras from the calling coroutine's context.
 */
internal class OrchestratorCandidateSelector<T : AdWrapper>(
    private val arbiterCoordinator: CXArbiterCoordinator = CXArbiterCoordinator(),
    private val googleEstimatedEcpm: suspend () -> Double? = {
        coroutineContext[LoadPublisherExtras.Key]?.extras?.googleEstimatedEcpm()
    },
) {

    suspend fun select(candidates: List<OrchestratorAdCandidate<T>>): OrchestratorAdCandidate<T>? {
        // This filter must run before toArbiterBid, whose AdMob branch calls requireNotNull on the
        // ad unit ID and would throw for these candidates.
        val usableCandidates = candidates
            .filterNot { candidate ->
                val shouldIgnore = candidate.loadedAd.origin == AdOrigin.EXTERNAL_MEDIATOR &&
                        candidate.attempt.mediatorName == "admob" &&
                        candidate.loadedAd.ad.mediatorAdUnitId.isNullOrBlank()
                if (shouldIgnore) {
                    CXLogger.w("OrchestratorCandidateSelector", "Ignoring AdMob candidate without a mediator ad unit ID")
                }
                shouldIgnore
            }
        // With no usable candidates this returns null, and with one it returns that candidate; in
        // both cases the arbiter is not run and the eCPM source is not queried.
        if (usableCandidates.size <= 1) {
            return usableCandidates.firstOrNull()
        }

        // The estimate is read once and shared by every AdMob bid in this selection.
        val googleEcpm = googleEstimatedEcpm()
        val candidateBids = usableCandidates.map { candidate ->
            CandidateBid(candidate, toArbiterBid(candidate, googleEcpm))
        }
        val arbiterResult = runArbiter(
            configuration = CloudXArbiterConfiguration.Builder(candidateBids.map { it.bid }).build(),
            orchestrationId = usableCandidates.first().loadedAd.telemetry?.auction?.orchestrationId,
            configPayloadToken = arbiterConfigPayloadToken(usableCandidates),
        )
        // Fall back to the highest plaintext bid when the arbiter's choice is not among the candidates
        val selectedBid = candidateBids.firstOrNull { it.bid.id == arbiterResult.bidId }?.bid
            ?: arbiterCoordinator.highestPlaintextBid(candidateBids.map { it.bid })

        // Reference identity matches the exact bid object built above, so two bids that compare
        // equal cannot map to the wrong candidate.
        return candidateBids.firstOrNull { it.bid === selectedBid }?.candidate
    }

    private suspend fun runArbiter(
        configuration: CloudXArbiterConfiguration,
        orchestrationId: String?,
        configPayloadToken: String?,
    ): CloudXArbiterResult {
        // The caller suspends until the arbiter's listener delivers its result.
        return suspendCancellableCoroutine { continuation ->
            arbiterCoordinator.run(
                configuration = configuration,
                listener = CloudXArbiterListener { result ->
                    continuation.resume(result)
                },
                orchestrationId = orchestrationId,
                configPayloadToken = configPayloadToken,
            )
        }
    }

    private fun toArbiterBid(
        candidate: OrchestratorAdCandidate<T>,
        googleEcpm: Double?,
    ): CloudXArbiterBid {
        val auctionId = candidate.loadedAd.telemetry?.auction?.auctionId
        val attributes = buildMap {
            auctionId?.let { put("auctionId", it) }
        }
        // The origin check comes first, so a CloudX auction ad becomes a CloudX bid even when its
        // attempt's mediator name is "admob".
        return when {
            candidate.loadedAd.origin == AdOrigin.CLOUDX_AUCTION -> CloudXArbiterBid.cloudX(
                ad = candidate.loadedAd.ad,
                extras = attributes,
            )

            candidate.attempt.mediatorName == "admob" -> CloudXArbiterBid.adMob(
                adUnitId = requireNotNull(candidate.loadedAd.ad.mediatorAdUnitId),
                networkName = candidate.loadedAd.ad.networkName,
                manualRevenuePerImpressionUSD = googleEcpm?.div(IMPRESSIONS_PER_CPM),
                extras = attributes,
            )

            else -> CloudXArbiterBid.custom(
                platformName = candidate.attempt.mediatorName,
                networkName = candidate.loadedAd.ad.networkName,
                revenuePerImpressionUSD = candidate.loadedAd.ad.revenue,
                precision = CloudXArbiterPrecision.of(candidate.loadedAd.ad.revenuePrecision),
                extras = attributes,
            )
        }
    }

    // Prefers the CloudX auction candidate's payload, otherwise the first candidate that has one
    private fun arbiterConfigPayloadToken(candidates: List<OrchestratorAdCandidate<T>>): String? {
        val cloudXPayload = candidates
            .firstOrNull { it.loadedAd.origin == AdOrigin.CLOUDX_AUCTION }
            ?.loadedAd
            ?.telemetry
            ?.auction
            ?.configPayload
        // Returns null when no candidate carries a config payload.
        return cloudXPayload ?: candidates.firstNotNullOfOrNull { candidate ->
            candidate.loadedAd.telemetry?.auction?.configPayload
        }
    }

    private data class CandidateBid<T : AdWrapper>(
        val candidate: OrchestratorAdCandidate<T>,
        val bid: CloudXArbiterBid,
    )

    private companion object {
        /**
         * CPM is priced per thousand impressions.
         */
        const val IMPRESSIONS_PER_CPM = 1_000.0
    }
}
