package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.CXLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Runs the [ConfigRewire] chain whenever the [store] emits a new snapshot, then
 * reports the applied generation back to the store.
 *
 * Collection is sequential on a single job: the report for generation N is only
 * made after all rewires for N have finished, and applies are never reordered.
 * A throwing rewire is logged and skipped.
 */
internal class ConfigApplyCoordinator(
    private val store: ConfigStore,
    private val rewires: List<ConfigRewire>,
    private val scope: CoroutineScope,
    private val onStop: () -> Unit = {},
) {

    private val logger = CXLogger.forComponent("ConfigApplyCoordinator")

    @Volatile
    private var job: Job? = null

    /** Begin reacting to snapshots. Idempotent. */
    fun start() {
        // Only a non-null job short-circuits; this check and the assignment below are not atomic,
        // so concurrent first calls could both launch.
        if (job != null) return
        // Seed the last-applied snapshot from the store's initial snapshot.
        val initial = store.initial
        job = scope.launch {
            // Starts from the store's initial snapshot, so a generation equal to it is skipped
            // rather than re-applied on start.
            var last = initial

            store.snapshots.collect { snap ->
                // Strict monotonic guard: never re-apply or apply out of order.
                if (snap.generation <= last.generation) return@collect

                rewires.forEach { rewire ->
                    // Honour cancellation between rewires.
                    ensureActive()
                    try {
                        // Each rewire receives the previously applied snapshot, not the previous
                        // emission, so skipped stale snapshots never appear as "old".
                        rewire.onApplied(last, snap)
                    } catch (e: CancellationException) {
                        // Cancellation must propagate so stop() ends the collector instead of
                        // being logged as a rewire failure.
                        throw e
                    } catch (e: Exception) {
                        // One bad rewire must not block the rest or the store report.
                        logger.e(
                            "Config rewire ${rewire::class.java.simpleName} failed for " +
                                "generation ${snap.generation}",
                            e,
                        )
                    }
                }

                // Advanced even if some rewires failed, so a failing generation is not retried
                // when a later one arrives.
                last = snap
                // Checked before reporting so a generation interrupted by stop() is not reported
                // as applied.
                ensureActive()
                try {
                    store.reportAppliedThrough(snap.generation)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A single report failure must not kill the stream —
                    // later generations should still apply and report.
                    logger.e(
                        "Config apply report failed for generation ${snap.generation}",
                        e,
                    )
                }
            }
        }
    }

    /**
     * Stop the coordinator: cancel the snapshot collector (if running), discard any
     * pending applied generations in the [ConfigStore] and invoke the [onStop] callback.
     *
     * Safe to call when [start] was never called.
     */
    fun stop() {
        job?.cancel()
        // Cleared so a later start() launches a fresh collector.
        job = null
        // Pending generations are dropped even if the cancelled collector was mid-apply, so none
        // is reported after stop.
        store.discardPendingApplied()
        onStop()
    }
}
