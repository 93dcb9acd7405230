/*
 * Defines the two shapes of a parked fill. Both pass through one shared constructor, so every
 * entry carries the same auction, bid, mediator, origin and lifetime data; Loaded and InFlight
 * differ only in what they add or fix. Each entry also keeps two pieces of its own state:
 * heldSince, taken when the object is built and reassignable later, and a one-shot commit flag.
 * Code that commits a fill should go through claimCommitDebit, so repeated or concurrent commits
 * of the same entry are charged only once.
 */
package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.FillOrigin
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

/**
 * A fill parked uncommitted in an [AdUnitCoordinator]: [Loaded] holds a finished ad, [InFlight] one
 * whose load is still running ([InFlight.pendingLoad]). [createdAt] (elapsed realtime) starts the
 * [ttlMs] lifetime; [source] tells where the fill came from ("preload", "preserved", "sdk_reload").
 */
internal sealed class FillEntry(
    val wrapper: TransferableFillWrapper,
    val auctionContext: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val auctionId: String,
    val createdAt: Long,
    val ttlMs: Long,
    val originatingActivity: Activity?,
    val bidDeadlineBinding: Boolean,
    val winningBidderWireName: String?,
    val mediatorAttemptPayload: String,
    val origin: FillOrigin?,
    val adType: AdType,
    val source: String,
    val fillOrigin: AdOrigin,
    val originAdLatencyMs: Long?,
) {
    /** Background mark taken when the fill was parked. */
    var heldSince: BackgroundMark = AppBackgroundLatch.mark()

    /**
     * An AtomicBoolean, so two threads committing the same entry at once cannot both win. It is
     * never reset; once claimed, this object cannot be debited again.
     */
    private val commitDebited = AtomicBoolean(false)

    /** True only for the first caller, so a commit is debited once per entry. */
    fun claimCommitDebit(): Boolean = commitDebited.compareAndSet(false, true)

    /**
     * Loaded can set fillOrigin and originAdLatencyMs, which default to a CloudX auction with no
     * latency. Source defaults to "preserved", and the mediator attempt payload defaults to empty.
     */
    class Loaded(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        originatingActivity: Activity? = null,
        bidDeadlineBinding: Boolean = false,
        winningBidderWireName: String? = null,
        mediatorAttemptPayload: String = "",
        origin: FillOrigin? = null,
        adType: AdType,
        source: String = "preserved",
        fillOrigin: AdOrigin = AdOrigin.CLOUDX_AUCTION,
        originAdLatencyMs: Long? = null,
    ) : FillEntry(
        wrapper, auctionContext, auctionPayload, bidPayload, auctionId, createdAt, ttlMs,
        originatingActivity, bidDeadlineBinding, winningBidderWireName, mediatorAttemptPayload,
        origin, adType, source, fillOrigin, originAdLatencyMs,
    )

    /**
     * InFlight cannot choose its origin: it always passes AdOrigin.CLOUDX_AUCTION and a null
     * latency. pendingLoad may be null, so code that waits on or cancels the load must allow for
     * that.
     */
    class InFlight(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        originatingActivity: Activity? = null,
        val pendingLoad: Job? = null,
        bidDeadlineBinding: Boolean = false,
        winningBidderWireName: String? = null,
        mediatorAttemptPayload: String = "",
        origin: FillOrigin? = null,
        adType: AdType,
        source: String = "preserved",
    ) : FillEntry(
        wrapper, auctionContext, auctionPayload, bidPayload, auctionId, createdAt, ttlMs,
        originatingActivity, bidDeadlineBinding, winningBidderWireName, mediatorAttemptPayload,
        origin, adType, source, AdOrigin.CLOUDX_AUCTION, null,
    )
}
