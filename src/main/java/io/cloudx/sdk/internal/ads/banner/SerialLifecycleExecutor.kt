package io.cloudx.sdk.internal.ads.banner

import kotlin.collections.ArrayDeque

/**
 * Serial FIFO executor for banner lifecycle events.
 *
 * Tasks are drained strictly in FIFO order from a queue under a lock. Callers of [execute] may
 * interleave on any dispatch context; this executor makes no assumption that producers
 * serialize externally. A drain pass is scheduled through [dispatch] when the first task enters
 * an empty queue. The scheduling flag is cleared and evaluated under the same lock in the
 * drain's cleanup path, so producers that race with drain completion always either see an
 * already-scheduled drain or observe the cleared flag and schedule a new one.
 *
 * FIFO is preserved across any mix of producer contexts because all enqueues serialize into the
 * same queue and the single active drain runs them in arrival order.
 *
 * Each task is wrapped in try/catch inside the drain loop so a single failure does not stop
 * subsequent tasks. Failures are routed through [onTaskFailure].
 */
internal class SerialLifecycleExecutor(
    private val dispatch: (() -> Unit) -> Unit,
    private val onTaskFailure: (Exception) -> Unit,
) {

    private val lock = Any()
    private val tasks = ArrayDeque<() -> Unit>()
    private var drainScheduled = false

    private fun drain() {
        try {
            while (true) {
                // The lock covers only the dequeue, so a task runs without holding it and may call
                // execute itself; that call just appends and leaves scheduling to this loop.
                val task = synchronized(lock) { tasks.removeFirstOrNull() } ?: break
                try {
                    // A task enqueued by another task runs after everything already queued, never
                    // inline.
                    task()
                } catch (e: Exception) {
                    // Only Exception is caught; an Error ends the loop, yet the finally block
                    // still reschedules any remaining tasks.
                    onTaskFailure(e)
                }
            }
        } finally {
            // Clear the flag and check for late-arriving tasks atomically so producers that
            // appended while this drain was winding down get a fresh dispatch instead of
            // being left in the queue.
            val shouldReschedule = synchronized(lock) {
                drainScheduled = false
                if (tasks.isEmpty()) {
                    false
                } else {
                    // Setting the flag again before releasing the lock stops a concurrent execute
                    // from dispatching a second drain.
                    drainScheduled = true
                    true
                }
            }
            if (shouldReschedule) {
                dispatch { drain() }
            }
        }
    }

    fun execute(task: () -> Unit) {
        val shouldSchedule = synchronized(lock) {
            tasks.addLast(task)
            // While the flag is set, a drain is pending or running and will reach this task, so at
            // most one drain is active.
            if (drainScheduled) {
                false
            } else {
                drainScheduled = true
                true
            }
        }
        if (shouldSchedule) {
            // Dispatch runs outside the lock so an inline dispatcher can drain without re-entering
            // a held lock.
            dispatch { drain() }
        }
    }
}
