package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.Job

/**
 * Tracks the latest auto-refresh request (and the in-flight job, if any).
 * - [isLatest]: whether a given request id is still the newest one submitted.
 * - [latestIsStop]: whether the newest request was a stop.
 * - [submit]: marks a new request (a start or a stop) latest and cancels the previous in-flight job.
 */
internal class AutoRefreshRequests {
    private val lock = Any()
    private var latest: Long = 0
    private var latestStart: Boolean? = null
    private var waiter: Job? = null

    fun isLatest(id: Long): Boolean = synchronized(lock) { latest == id }

    fun latestIsStop(): Boolean = synchronized(lock) { latestStart == false }

    /**
     * Marks a new request (a start if [isStart], else a stop) as the latest, hands its id to
     * [launchWaiter] to get the [Job] to track, and cancels the previous one.
     */
    fun submit(isStart: Boolean, launchWaiter: (Long) -> Job): Job = synchronized(lock) {
        // Ids increase monotonically under the lock, so a waiter holding an older id sees isLatest
        // return false once anything newer is submitted.
        val id = ++latest
        latestStart = isStart
        // The new waiter is launched before the old one is cancelled and stays tracked, so a
        // waiter is always tracked once submit returns.
        val waiter = launchWaiter(id)
        this.waiter?.cancel()
        this.waiter = waiter
        waiter
    }
}
