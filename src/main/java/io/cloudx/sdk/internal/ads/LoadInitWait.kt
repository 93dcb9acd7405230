/*
 * Records millisecond intervals with add and, on take, drains them and returns the length of their
 * union, so overlapping waits count only once; the default clock reads monotonic nanoseconds
 * scaled to milliseconds.
 */
package io.cloudx.sdk.internal.ads

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Collects waiting intervals for the current load coroutine and reports their merged duration.
 */
internal class LoadInitWait(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) : AbstractCoroutineContextElement(Key) {
    private val intervals = mutableListOf<LongArray>()

    fun now(): Long = clock()

    fun add(startMs: Long, endMs: Long) {
        // Empty or reversed intervals are dropped.
        if (endMs <= startMs) {
            return
        }
        synchronized(intervals) {
            intervals += longArrayOf(startMs, endMs)
        }
    }

    fun take(): Long {
        val snapshot: List<LongArray>
        synchronized(intervals) {
            snapshot = intervals.toList()
            intervals.clear()
        }
        var coveredMs = 0L
        var coveredUntilMs = Long.MIN_VALUE
        // Sorted by start, each interval adds only its part after coveredUntilMs: [0,10], [5,15],
        // [20,25] give 10 + 5 + 5 = 20.
        snapshot.sortedBy { it[0] }.forEach { interval ->
            val start = maxOf(interval[0], coveredUntilMs)
            val end = interval[1]
            if (end > start) {
                coveredMs += end - start
            }
            coveredUntilMs = maxOf(coveredUntilMs, end)
        }
        return coveredMs
    }

    companion object Key : CoroutineContext.Key<LoadInitWait>
}
