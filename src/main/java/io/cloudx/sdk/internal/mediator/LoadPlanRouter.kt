package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID

import kotlinx.coroutines.CoroutineScope

/**
 * Routes loads between [cxAdLoader] and plan-specific [OrchestratorAdLoader]s.
 *
 * Every load reads a snapshot from [loadSnapshotProvider]: a snapshot without
 * a `loadPlan` goes straight to [cxAdLoader], one with a plan goes through the
 * orchestrator built by [orchestratorFor]. When the snapshot can't be read,
 * the last known plan is reused; without one the failure is returned as is.
 * All other calls are delegated to [cxAdLoader], except the last auction
 * snapshot, which comes from whichever loader served last.
 */
internal class LoadPlanRouter<T : AdWrapper>(
    private val cxAdLoader: CXAdLoader<T>,
    private val loadSnapshotProvider: () -> CXResult<AuctionLoadSnapshot>,
    private val orchestratorFor: (Config.LoadPlan) -> OrchestratorAdLoader<T>,
    private val initialPlan: Config.LoadPlan? = null,
) : AdLoader<T> {

    /**
     * Volatile so a route on one coroutine publishes its plan and loader to readers on other
     * threads; the two fields are written separately, not as one unit.
     */
    @Volatile private var lastPlan: Config.LoadPlan? = initialPlan
    @Volatile private var lastLoader: AdLoader<T> = cxAdLoader

    /**
     * Routes a load request through [loadSnapshotProvider], deciding between
     * the direct path ([cloudXLoad] with the current snapshot) and the
     * orchestrated path via [orchestrate], whose result is mapped through
     * [onOrchestrated]. Updates [lastPlan] and [lastLoader] accordingly.
     */
    private suspend fun <R> route(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        cloudXLoad: suspend (AuctionLoadSnapshot) -> R,
        onOrchestrated: (CXResult<LoadedAd<T>>) -> R,
    ): R {
        when (val snapshot = loadSnapshotProvider()) {
            is CXResult.Failure -> {
                // Snapshot unavailable. Reuse the last known plan; if there is
                // none, fall back to cxAdLoader as the current loader and
                // report the failure as the load result.
                val sticky = lastPlan
                // With no plan ever seen, the failure becomes the load result as is, and
                // cxAdLoader is never asked to load.
                if (sticky == null) {
                    lastLoader = cxAdLoader
                    return onOrchestrated(snapshot)
                }
                // Without a fresh snapshot the remembered plan's orchestrator still runs, and the
                // failure itself is handed to it as the snapshot to load with.
                return onOrchestrated(orchestrate(sticky, loadStartTimeMs, orchestrationId, snapshot))
            }
            is CXResult.Success -> {
                val currentSnapshot = snapshot.value
                val plan = currentSnapshot.loadPlan
                if (plan == null) {
                    // Mediation says direct CloudX. Clear sticky state and
                    // go direct.
                    lastPlan = null
                    lastLoader = cxAdLoader
                    return cloudXLoad(currentSnapshot)
                }
                // Remember the plan before loading so a later load whose snapshot fails can keep
                // using it.
                lastPlan = plan
                return onOrchestrated(orchestrate(plan, loadStartTimeMs, orchestrationId, snapshot))
            }
        }
    }

    /**
     * Installs the orchestrator for [plan] as [lastLoader] and lets it load
     * with the given [snapshot].
     */
    private suspend fun orchestrate(
        plan: Config.LoadPlan,
        loadStartTimeMs: Long,
        orchestrationId: String?,
        snapshot: CXResult<AuctionLoadSnapshot>,
    ): CXResult<LoadedAd<T>> {
        // orchestratorFor is called once per routed load, so each load gets whatever orchestrator
        // it returns for the plan.
        val orchestrator = orchestratorFor(plan)
        // Set before loading so lastAuctionSnapshot already reads from this orchestrator while its
        // load is running.
        lastLoader = orchestrator
        return orchestrator.load(loadStartTimeMs, orchestrationId, snapshot)
    }

    override fun clearAuctionDedup(auctionId: String) {
        cxAdLoader.clearAuctionDedup(auctionId)
    }

    /**
     * Follows the loader that served last, so after an orchestrated load this is the
     * orchestrator's snapshot, not cxAdLoader's.
     */
    override val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot
        get() = lastLoader.lastAuctionSnapshot

    override suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
    ): CXResult<LoadedAd<T>> = route(
        loadStartTimeMs = loadStartTimeMs,
        orchestrationId = orchestrationId,
        cloudXLoad = { cxAdLoader.load(loadStartTimeMs, orchestrationId, randomUUID(), loadSnapshot = it) },
        onOrchestrated = { it },
    )

    override suspend fun loadOrOptimistic(
        scope: CoroutineScope,
        loadStartTimeMs: Long,
    ): OptimisticOutcome<T> {
        return route(
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = null,
            cloudXLoad = { cxAdLoader.loadOrOptimistic(scope, loadStartTimeMs, it) },
            onOrchestrated = { OptimisticOutcome.Blocking(it) },
        )
    }

    override fun onShowStarted(telemetry: AdLoadTelemetry?) {
        cxAdLoader.onShowStarted(telemetry)
    }

    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) {
        cxAdLoader.recordBidderRenderFailure(bidder, error, latencyMs)
    }

    override fun release(loadedAd: LoadedAd<T>) {
        cxAdLoader.release(loadedAd)
    }

    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        cxAdLoader.trackExpiry(telemetry, source)
    }

    override fun trackExpiryLoss(telemetry: AdLoadTelemetry?) {
        cxAdLoader.trackExpiryLoss(telemetry)
    }

    override fun trackExpiryMetric(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        cxAdLoader.trackExpiryMetric(telemetry, source)
    }

}
