/*
 * Loads every mediator attempt in one load group at the same time and returns their results. Each
 * attempt runs in its own async child of a coroutineScope. It delegates to the loader's
 * loadAttempt, adds each successful candidate to the shared ownedCandidates queue and logs the
 * outcome.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend inline fun <T : AdWrapper> loadGroupResults(
    group: Config.LoadGroup,
    loader: OrchestratorAdLoader<T>,
    groupPosition: String,
    loadStartTimeMs: Long,
    orchestrationId: String,
    captured: Captured,
    outcome: OrchestrationOutcome,
    ownedCandidates: ConcurrentLinkedQueue<OrchestratorAdCandidate<T>>,
): List<CXResult<OrchestratorAdCandidate<T>>> = coroutineScope {
    // Results keep the order of group.mediators because awaitAll returns values in the order of
    // the Deferred list, not in completion order. An empty mediator list gives an empty list. If
    // an attempt throws instead of returning a Failure, coroutineScope cancels its siblings and
    // rethrows.
    group.mediators.mapIndexed { entryIndex, attempt ->
        async {
            // The entry number starts at one, so the second of three mediators logs as 2/3.
            val entryLabel = "${entryIndex + 1}/${group.mediators.size}"
            loader.logger.d(
                "Loading mediator=${attempt.mediatorName}, " +
                        "group=$groupPosition, entry=$entryLabel, " +
                        "timeoutMs=${attempt.timeoutMs ?: "none"}"
            )

            val result = loader.loadAttempt(
                attempt,
                loadStartTimeMs,
                orchestrationId,
                captured,
                outcome,
            )
            when (result) {
                is CXResult.Success -> {
                    val candidate = result.value
                    // Each candidate is queued as soon as its own load succeeds, before awaitAll
                    // finishes, so it can be in ownedCandidates even if the list is never
                    // returned.
                    ownedCandidates.add(candidate)
                    loader.logger.d(
                        "Loaded mediator=${attempt.mediatorName}, " +
                                "network=${candidate.loadedAd.ad.networkName}, " +
                                "revenue=${candidate.loadedAd.ad.revenue}, " +
                                "group=$groupPosition, entry=$entryLabel"
                    )
                }
                is CXResult.Failure -> {
                    loader.logger.w("Failed mediator=${attempt.mediatorName}, group=$groupPosition, entry=$entryLabel: ${result.error.formattedMessage}")
                }
            }
            result
        }
    }.awaitAll()
}
