package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.CloudXAd
import kotlinx.coroutines.Deferred

/**
 * Outcome of a cache-fill load, in one of two shapes.
 *
 * - [Blocking] — a single result to emit, with no pending load.
 * - [Optimistic] — an already loaded ad plus [Optimistic.pendingLoad], the load still in flight.
 */
internal sealed class OptimisticOutcome<out T : AdWrapper>
{
    /**
     * Used when there is nothing still loading, so the caller emits this result, success or
     * failure, as the final outcome.
     */
    data class Blocking<out T : AdWrapper>(
        val result: CXResult<LoadedAd<T>>
    ) : OptimisticOutcome<T>()

    /**
     * Lets the caller hand back a ready ad at once while the pending load keeps running.
     */
    data class Optimistic<out T : AdWrapper>(
        val loadedAd: LoadedAd<T>,
        val pendingLoad: Deferred<CXResult<CloudXAd>>
    ) : OptimisticOutcome<T>()
}
