package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.AdapterInitOutcome
import kotlin.time.TimeSource

// Waits for the adapter's init to conclude and reports how long that took and whether it failed.
internal suspend fun awaitAdapterInitOutcome(
    registry: AdapterReadinessRegistry,
    network: AdNetwork,
): AdapterInitOutcome {
    // Monotonic clock, so wall-clock changes cannot skew the measured wait.
    val mark = TimeSource.Monotonic.markNow()
    registry.awaitInitConcluded(network)
    // Failure is read after the wait concludes, so it reflects the final init state.
    return AdapterInitOutcome(mark.elapsedNow().inWholeMilliseconds, registry.isFailed(network))
}
