/*
 * Wraps one rewarded ad adapter, turning its listener callbacks into wrapper events on a shared
 * flow while recording clicks, impressions, rewards and errors with the lifecycle tracker. load()
 * subscribes to that flow before asking the adapter to load, then returns whichever comes first: a
 * denial from the network request gate, or the first Load or Error event. show() stores the
 * placement and custom data that later callbacks attach to the ad, and rejects the show if
 * freshness reports expiry. destroy() runs once; after it, click, impression and reward callbacks
 * are dropped, while load, display, hide and error callbacks are still forwarded.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.closeOnCancellation
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.destroyOnMain
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.selects.select
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The adapter factory is invoked once, in init, with this wrapper's listener; rewardProvider is
 * consulted only for rewards on ads whose mediatorName is "cloudx".
 */
internal class RewardedAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    private val freshness: FullscreenAdFreshness = FullscreenAdFreshness(),
    private val networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    private val rewardProvider: () -> CloudXReward? = { null },
    createRewardedAdapter: (CloudXRewardedAdapterListener) -> CloudXRewardedAdapter
) : RewardedWrapper {

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    private val scope: CoroutineScope = ThreadUtils.createMainScope("RewardedAdapterWrapper")

    private val logger: CloudXLogger = CXLogger.forAdUnit("RewardedAdapterWrapper", ad.adUnitId)

    // With no replay, events emitted while nobody collects are lost, so load() must subscribe
    // before the adapter can report; the 64-slot buffer lets tryEmit succeed without suspending
    // until a slow collector falls 64 events behind.
    private val _event =
        MutableSharedFlow<RewardedWrapperEvent>(extraBufferCapacity = 64)
    // Holds the most recent error; it is assigned after the matching Error event is emitted.
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<RewardedWrapperEvent> = _event

    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    private val rewardedAdapter: CloudXRewardedAdapter

    private val destroyed = AtomicBoolean(false)

    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    // Written by show() and read by later callbacks and currentAd(); until show() runs, both are
    // null.
    private var placement: String? = null
    private var customData: String? = null

    // Extras captured at load time, merged into the extras of every later tracked event.
    @Volatile
    private var loadExtraInfo: Bundle? = null

    private fun createAdapterListener(): CloudXRewardedAdapterListener =
        object : CloudXRewardedAdapterListener {

            override fun onAdLoaded(extraInfo: Bundle?) {
                freshness.markLoaded()
                // A copy is kept, so changes the adapter later makes to its own bundle do not
                // reach the merged extras.
                loadExtraInfo = extraInfo.copyExtraInfo()
                emitEvent(RewardedWrapperEvent.Load(currentAd()))
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                emitEvent(RewardedWrapperEvent.Show(currentAd()))
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                if (destroyed.get()) {
                    // Clicks arriving after destroy() are ignored.
                    return
                }
                adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedWrapperEvent.Click(currentAd()))
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                if (destroyed.get()) {
                    // Impressions arriving after destroy() are ignored.
                    return
                }
                // Merged load and event extras feed both the tracker and the revenue calculation.
                val extras = effectiveExtraInfo(extraInfo)
                adLifecycleTracker.trackImpression(placement, customData, extras)
                val revenue = extras.toRealizedRevenue()
                // Revenue is stored before currentAd() runs, so both Impression and RevenuePaid
                // carry it, as does any later event.
                realizedRevenue = revenue
                val impressionAd = currentAd()
                emitEvent(RewardedWrapperEvent.Impression(impressionAd))
                emitEvent(RewardedWrapperEvent.RevenuePaid(impressionAd))
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                // The error is enriched from the extras before it is tracked, emitted and latched,
                // so all three see the same value.
                val e = error.withWireErrorCodeFrom(extraInfo)
                adLifecycleTracker.trackError(e)
                emitEvent(RewardedWrapperEvent.Error(currentAd(), e))
                _lastErrorEvent.value = e
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                emitEvent(RewardedWrapperEvent.Hide(currentAd()))
            }

            override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
                if (destroyed.get()) {
                    // Rewards arriving after destroy() are ignored.
                    return
                }
                val rewardedAd = currentAd()
                // For "cloudx" ads a non-null provider reward replaces the adapter's reward; if
                // the provider returns null, the adapter's reward is used unchanged.
                val effectiveReward = if (rewardedAd.mediatorName == "cloudx") {
                    rewardProvider() ?: reward
                } else {
                    reward
                }
                adLifecycleTracker.trackReward(effectiveReward, placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedWrapperEvent.Reward(rewardedAd, effectiveReward))
            }
        }

    private fun currentAd(): CloudXAd {
        // The ad handed to callbacks carries the current placement and the latest realized revenue.
        val placed = ad.withPlacement(placement)
        return placed.withRealizedRevenue(realizedRevenue)
    }

    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        loadExtraInfo.mergeEventExtraInfo(eventExtraInfo)

    private fun emitEvent(event: RewardedWrapperEvent) {
        // tryEmit fails only when the buffer is full; the event is then dropped and only logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event::class.java.simpleName}")
        }
    }

    // Runs after the flows and fields above are initialized, so callbacks fired during adapter
    // creation can already emit.
    init {
        // The adapter is created with this wrapper's listener.
        rewardedAdapter = createRewardedAdapter(createAdapterListener())
    }

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // UNDISPATCHED starts collecting immediately, so a Load or Error the adapter reports
        // synchronously during load() is not lost to an empty subscriber list.
        val loadResultJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is RewardedWrapperEvent.Load || it is RewardedWrapperEvent.Error }
        }
        // If the caller's coroutine is cancelled while waiting, the gate is closed through this
        // handle.
        val waiterCloseHandle = networkRequestStartGate.closeOnCancellation(currentCoroutineContext().job)
        return try {
            // The adapter decides which thread its load must run on; the gate's tryStart is passed
            // in, so the adapter can ask permission before starting a network request.
            dispatchAdapterOperation(rewardedAdapter.loadThreadRequirement) {
                rewardedAdapter.load(
                    AdapterParamsFactory.createLoadParams(
                        networkRequestStartGate::tryStart,
                    ),
                )
            }

            select {
                // A denied start ends load() as a failure, even if the adapter never reports.
                networkRequestStartGate.deniedStart.onAwait { it.toFailure() }
                // The else branch cannot be reached, because the waiter only accepts Load or
                // Error.
                loadResultJob.onAwait { event ->
                    when (event) {
                        is RewardedWrapperEvent.Load -> event.ad.toSuccess()
                        is RewardedWrapperEvent.Error -> event.error.toFailure()
                        else -> error("Unexpected rewarded load event: $event")
                    }
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the cancellation hook is
            // released and the gate closed after every load attempt.
            waiterCloseHandle.dispose()
            networkRequestStartGate.close()
        }
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the freshness check, so even a rejected show reports an ad carrying this
        // placement.
        this.placement = placement
        this.customData = customData
        // A non-null result is the expiry error; the adapter's show is then never called.
        val expired = freshness.rejectShowIfExpired()
        if (expired != null) {
            reportShowFailure(expired)
            return
        }
        dispatchAdapterOperation(rewardedAdapter.showThreadRequirement) {
            rewardedAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    // Reports a rejected show() the same way as an adapter error.
    private fun reportShowFailure(error: CloudXError) {
        logger.w("show() rejected: ad expired")
        adLifecycleTracker.trackError(error)
        emitEvent(RewardedWrapperEvent.Error(currentAd(), error))
        _lastErrorEvent.value = error
    }

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    override val viewContext: Context? get() = null

    override val currentAdSnapshot: CloudXAd
        get() = currentAd()

    // Both conditions must hold: freshness must not block showing, and the adapter must report an
    // ad ready.
    override val isAdapterReady: Boolean
        get() = !freshness.blocksShow() && rewardedAdapter.isAdReady()

    override val isDestroyed: Boolean
        get() = destroyed.get()

    // Unlike isAdapterReady, this never queries the adapter; it needs a recorded deadline, no
    // freshness block, and a wrapper that is not destroyed.
    override val isLatchedReady: Boolean
        get() = !destroyed.get() && freshness.deadline != null && !freshness.blocksShow()

    override val isTransferable: Boolean
        get() = transferable

    override val deadline: BidDeadline?
        get() = freshness.deadline

    override fun setBidDeadlineEnforcement(enforced: (() -> Boolean)?) {
        freshness.setEnforcement(enforced)
    }

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    override val didStartNetworkRequest: Boolean
        get() = networkRequestStartGate.didStart

    override fun destroy() {
        // compareAndSet lets only the first caller proceed; repeated or concurrent calls return at
        // once.
        if (!destroyed.compareAndSet(false, true)) return
        networkRequestStartGate.close()
        // Cancelling the scope also cancels a load waiter still collecting events.
        scope.cancel()
        destroyOnMain(rewardedAdapter)
    }
}
