/*
 * Decides whether a waterfall network request may start, based on readiness snapshots delivered as
 * Bundles. observe() folds each snapshot into ready and revision state and bumps a generation
 * counter on any change, and invalidate() switches the coordinator off. createPermit() records the
 * current generation for a matching revision, and the gate built from that permit checks again
 * before running the commit. All state is read and written under one lock.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError

internal class WaterfallRequestStartCoordinator {

    /**
     * Captures the state a request was approved under, so the gate can detect any change made
     * after approval.
     */
    data class Permit(
        val generation: Long,
        val configRevision: String,
    )

    private val lock = Any()
    private var active = true
    private var ready = false
    private var configRevision: String? = null
    private var generation = 0L

    fun observe(snapshot: Bundle?) {
        // A null snapshot, a blank revision or an exception while reading collapses to (false,
        // null); readiness needs both the flag and a non-blank revision.
        val next = runCatching {
            val revision = snapshot
                ?.getString(CONFIG_REVISION_KEY)
                ?.takeIf { it.isNotBlank() }
            Pair(
                snapshot?.getBoolean(READY_KEY, false) == true && revision != null,
                revision,
            )
        }.getOrElse { Pair(false, null) }

        synchronized(lock) {
            // Generation only advances on a real change, so repeated identical snapshots leave
            // outstanding permits valid.
            if (ready != next.first || configRevision != next.second) {
                ready = next.first
                configRevision = next.second
                generation += 1
            }
        }
    }

    fun invalidate() {
        synchronized(lock) {
            // Repeat calls return early, so generation advances at most once here.
            if (!active) return
            active = false
            ready = false
            configRevision = null
            generation += 1
        }
    }

    fun createPermit(selectedRevision: String): CXResult<Permit> = synchronized(lock) {
        // The checks run in order, so an inactive coordinator reports the configuration error even
        // when it is also not ready.
        when {
            !active -> configurationUnavailableError().toFailure()
            !ready -> readinessUnavailableError().toFailure()
            configRevision != selectedRevision -> staleRevisionError().toFailure()
            else -> Permit(generation, selectedRevision).toSuccess()
        }
    }

    // Runs the commit only while the permit still matches the current generation and revision.
    fun createGate(permit: Permit): NetworkRequestStartGate = NetworkRequestStartGate { commit ->
        synchronized(lock) {
            when {
                !active -> configurationUnavailableError()
                !ready -> readinessUnavailableError()
                // A permit taken at generation 3 fails once generation is 4, even if the revision
                // string has since returned to the same value.
                generation != permit.generation ||
                    configRevision != permit.configRevision -> staleRevisionError()
                else -> {
                    // The commit runs while the lock is held, so observe() and invalidate() cannot
                    // change state between the check and the commit; returning null means success.
                    commit()
                    null
                }
            }
        }
    }

    private fun configurationUnavailableError(): CloudXError =
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toCloudXError(
            "AppLovin Waterfall configuration is no longer active",
        )

    private fun readinessUnavailableError(): CloudXError =
        CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError(
            "AppLovin Waterfall readiness changed before vendor invocation",
        )

    private fun staleRevisionError(): CloudXError =
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toCloudXError(
            "Stale AppLovin Waterfall config revision",
        )

    private companion object {
        const val READY_KEY: String = "ready"
        const val CONFIG_REVISION_KEY: String = "configRevision"
    }
}
