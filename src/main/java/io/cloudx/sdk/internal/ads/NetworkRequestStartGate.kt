/*
 * Lets a network request start at most once: the state begins OPEN and moves under the lock to
 * STARTED, CLOSED or DENIED. tryStart returns true only when it takes the gate from OPEN to
 * STARTED; close stops any later start, and a validator error sets DENIED and completes
 * deniedStart with that error.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

internal class NetworkRequestStartGate(
    private val commitValidator: (((() -> Unit)) -> CloudXError?)? = null,
) {
    private var state = OPEN
    private val lock = Any()
    private val denied = CompletableDeferred<CloudXError>()

    val deniedStart: Deferred<CloudXError>
        get() = denied

    val didStart: Boolean
        get() = synchronized(lock) { state == STARTED }

    fun close() {
        synchronized(lock) {
            if (state == OPEN) {
                state = CLOSED
            }
        }
    }

    fun tryStart(): Boolean {
        var started = false
        var deniedError: CloudXError? = null
        synchronized(lock) {
            if (state == OPEN) {
                // The validator runs while the lock is held and may mark the gate STARTED through
                // the passed callback before it returns.
                val validationError = commitValidator?.invoke { state = STARTED }
                if (validationError == null) {
                    started = true
                    if (state == OPEN) {
                        state = STARTED
                    }
                } else {
                    state = DENIED
                    deniedError = validationError
                }
            }
        }
        // Denial is reported outside the lock.
        deniedError?.let(denied::complete)
        return started
    }

    private companion object {
        const val OPEN = 0
        const val STARTED = 1
        const val CLOSED = 2
        const val DENIED = 3
    }
}
