package io.cloudx.sdk.internal.common

import android.os.SystemClock
import io.cloudx.sdk.CloudXDestroyable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A countdown that only runs while resumed: [pause] keeps the time left, [resume] goes on from
 * there, and [awaitTimeout] returns once the running time adds up to the period set by [reset].
 * After [destroy], [awaitTimeout] never returns (it waits until its caller is cancelled).
 */
internal class SuspendableTimer(
    private val uptimeMillis: () -> Long = SystemClock::uptimeMillis,
) : CloudXDestroyable {

    private val lock = Any()
    private var remainingMs = 0L
    // Uptime at which the current running stretch began; null while paused.
    private var runningSince: Long? = null
    private var destroyed = false
    // Bumped on every change so a waiter re-reads the state.
    private val changes = MutableStateFlow(0L)

    /** Sets a new period of [millis], running at once only if [startRunning]. */
    fun reset(millis: Long, startRunning: Boolean) {
        synchronized(lock) {
            remainingMs = millis
            runningSince = if (startRunning) uptimeMillis() else null
        }
        changes.value++
    }

    fun resume() {
        synchronized(lock) {
            if (runningSince != null) return
            runningSince = uptimeMillis()
        }
        changes.value++
    }

    fun pause() {
        synchronized(lock) {
            val since = runningSince ?: return
            remainingMs = (remainingMs - (uptimeMillis() - since)).coerceAtLeast(0L)
            runningSince = null
        }
        changes.value++
    }

    suspend fun awaitTimeout() {
        while (true) {
            val seen = changes.value
            var left: Long? = null
            synchronized(lock) {
                if (destroyed) return@synchronized
                val since = runningSince
                if (since != null) left = remainingMs - (uptimeMillis() - since)
            }
            if (destroyed) awaitCancellation()
            val runningLeft = left
            when {
                runningLeft == null -> changes.first { it != seen }
                runningLeft <= 0L -> return
                else -> withTimeoutOrNull(runningLeft) { changes.first { it != seen } }
            }
        }
    }

    override fun destroy() {
        synchronized(lock) {
            destroyed = true
            runningSince = null
        }
        changes.value++
    }
}
