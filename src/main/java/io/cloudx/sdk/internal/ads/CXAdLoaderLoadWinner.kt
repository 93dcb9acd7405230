package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.telemetry.TelemetryBidOutcome
import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue

/**
 * Loads the winning OR a fallback ad from the auction in rank order until one succeeds or all fail.
 */
internal suspend fun CXAdLoader<AdWrapper>.loadWinner(
    auction: Auction,
    replayExpired: (() -> Boolean)?,
    frozenBidOutcomes: List<TelemetryBidOutcome>?,
    saveWinner: Boolean,
): CXResult<LoadedAd<AdWrapper>> = coroutineScope {
    val candidates = auction.bids

    // An empty auction fails before the background latch is marked, and no bid is notified.
    if (candidates.isEmpty()) {
        return@coroutineScope CloudXErrorCode.NO_FILL.toFailure("No bids to load")
    }

    var lastError: CloudXError? = null
    var stopped = false
    // Marked once before any adapter loads, so the winner notice reflects background state across
    // the whole waterfall, not just the winning load.
    val backgroundLatch = AppBackgroundLatch.mark()
    val rejectedBids = mutableListOf<Bid>()
    // Waterfall load loop: try the bids in rank order.
    for ((idx, currentBid) in candidates.withIndex()) {
        // Checked between ranks so a cancelled caller never starts the next adapter.
        currentCoroutineContext().ensureActive()
        // The budget depends on the rank index, so each fallback gets its own share.
        val budgetMs = adapterLoadBudgetMs(auction, idx)

        val loadResult = TimeSource.Monotonic.measureTimedValue {
            createAndLoadAdapter(auction, currentBid, budgetMs)
        }
        // Report the load time without the time spent waiting at the gate.
        trackAdapterLoad(
            auction = auction,
            bid = currentBid,
            durationMs = loadDurationExcludingGate(
                loadResult.duration,
                loadResult.value.gateWaitMs,
            ),
            error = loadResult.value.result.failureOrNull(),
            effectiveTimeoutMs = remainingLoadBudgetMs(
                auction,
                loadResult.value.gateWaitMs,
                budgetMs,
            ),
        )
        when (val result = loadResult.value.result) {
            is CXResult.Success -> {
                val created = result.value
                logger.i(
                    "Loaded: ${currentBid.adNetwork.networkName} (rank=${currentBid.rank})",
                )

                // Publisher quality gate: with no gate installed every ad is allowed. A Blocked
                // verdict destroys the ad, records the error on the bid and moves on to the next rank.
                val verdict = when (adQualityGateProvider()) {
                    // With no gate installed, the request is never built and the ad counts as
                    // allowed.
                    null -> CloudXAdQualityVerdict.Allowed
                    else -> evaluateAdQuality(created, auction, currentBid)
                }
                if (verdict is CloudXAdQualityVerdict.Blocked) {
                    logger.i(
                        "Ad-quality blocked: ${currentBid.adNetwork.networkName} (${verdict.reason})",
                    )
                    // The holder is told before destroy, while the wrapper is still intact.
                    AdQualityGateHolder.notifyDestroyed(created.wrapper)
                    created.wrapper.destroy()
                    // Blocked and failed bids both go into rejectedBids. Outcome registration gets
                    // them apart from the untried lower ranks.
                    rejectedBids += currentBid
                    val blocked = CloudXErrorCode.AD_QUALITY_BLOCKED.toCloudXError(verdict.reason)
                    lastError = blocked
                    notifyBidError(auction, currentBid, blocked)
                    continue
                }
                // A replayed saved bid may expire while it loads: discard the ad, report the
                // expiry loss and fail as expired.
                if (replayExpired?.invoke() == true) {
                    logger.i(
                        "Saved bid expired while loading: ${currentBid.adNetwork.networkName}",
                    )
                    AdQualityGateHolder.notifyDestroyed(created.wrapper)
                    created.wrapper.destroy()
                    reportBidExpiryLoss(
                        eventTelemetryTracker = eventTelemetryTracker,
                        auction = toAuctionContext(auction),
                        auctionPayload = auction.auctionPayload,
                        bidPayload = currentBid.bidPayload,
                    )
                    // Expiry ends the whole waterfall. Lower ranks are not tried, because they
                    // belong to the same expired replay.
                    return@coroutineScope CloudXErrorCode.ADAPTER_AD_EXPIRED.toFailure(
                        "Saved bid expired while loading",
                    )
                }
                // A replay stamps the frozen bid outcomes as they are; a live auction registers
                // the outcomes here and, when asked to, offers the winner for reuse.
                val outcomes = frozenBidOutcomes
                if (outcomes != null) {
                    auction.bidOutcomes.setBidOutcomes(auction.auctionId, auction.auctionPayload, outcomes)
                } else {
                    // Only ranks after idx count as untried. Earlier ranks are passed separately
                    // as rejectedBids.
                    val outcomes = registerBidOutcomes(auction, currentBid, rejectedBids, candidates.drop(idx + 1))
                    if (saveWinner) {
                        cachedBidReuse?.onWinnerLoaded(adUnitId, auction.adUnitName ?: adUnitName, adType, auction, currentBid, outcomes)
                    }
                }
                // Winner notification comes after outcomes are stamped and before losers are
                // notified.
                val telemetry = notifyWinner(auction, currentBid, backgroundLatch)
                notifyLosers(auction, candidates.drop(idx + 1))

                return@coroutineScope created.copy(telemetry = telemetry).toSuccess()
            }

            is CXResult.Failure -> {
                lastError = result.error
                logger.w(
                    "Failed: ${currentBid.adNetwork.networkName} (rank=${currentBid.rank}, budget=${budgetMs}ms)",
                )
                rejectedBids += currentBid
                notifyBidError(auction, currentBid, result.error)

                // If the AppLovin waterfall bid actually sent a request, stop trying the remaining bids.
                if (currentBid.adNetwork == AdNetwork.AppLovinWaterfall &&
                    loadResult.value.networkRequestStarted
                ) {
                    // Untried ranks are still notified as losers before the early stop, so every
                    // bid gets an outcome.
                    notifyLosers(auction, candidates.drop(idx + 1))
                    stopped = true
                    break
                }

                // If we fail to load a bid, we'll try the next one
                continue
            }
        }
    }

    // A single candidate or an early stop reports its own error; otherwise report no fill.
    return@coroutineScope if ((candidates.size != 1 && !stopped) || lastError == null) {
        // Example: three candidates that all fail with no stop give NO_FILL. One failed candidate,
        // or an AppLovin waterfall stop after two tries, returns the last recorded error.
        CloudXErrorCode.NO_FILL.toFailure(
            "No fill - all ${candidates.size} candidates failed to load",
        )
    } else {
        // This holds the error of the last rank tried, whether it failed to load or was blocked by
        // the gate.
        lastError.toFailure()
    }
}
