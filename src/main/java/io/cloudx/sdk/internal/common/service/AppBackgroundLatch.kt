/*
 * Tracks whether the app has gone to the background and hands out BackgroundMark snapshots, so
 * callers can later ask whether the app stayed in the foreground since a mark was taken. State
 * comes from the process Lifecycle once it is attached, or from the AppForeground observer
 * otherwise. Lifecycle events, installs and listener changes each queue the current mark for the
 * single listener, and the queue is drained in order on the main thread.
 */
package io.cloudx.sdk.internal.common.service

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.internal.CXLogger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

internal object AppBackgroundLatch {

    private val logger = CXLogger.forComponent("AppBackgroundLatch")

    @Volatile
    private var backgrounded: Boolean = false
    /**
     * Counts ON_STOP events; if this count differs from the one in a mark, the app was stopped at
     * least once after that mark was taken.
     */
    private val stops = AtomicLong(0L)
    private val registered = AtomicBoolean(false)
    /**
     * Stays false until an install reads a real state; a mark taken while it is false makes
     * foregroundedSince return null.
     */
    private val known = AtomicBoolean(false)

    @VisibleForTesting
    internal var ownerLifecycleProvider: () -> Lifecycle = { ProcessLifecycleOwner.get().lifecycle }

    // Set while the process lifecycle is still INITIALIZED; the first event then marks the app as backgrounded.
    private val awaitingAttach = AtomicBoolean(false)

    @VisibleForTesting
    internal var mainThread: AppForeground.MainThread = AppForeground.AndroidMainThread()

    private class Delivery(
        val target: (BackgroundMark, Lifecycle.Event?) -> Unit,
        val mark: BackgroundMark,
        val event: Lifecycle.Event?,
    )

    private val deliverLock = Any()
    private val pending = ArrayDeque<Delivery>()
    private var draining = false
    private var listener: ((BackgroundMark, Lifecycle.Event?) -> Unit)? = null

    private fun deliver(event: Lifecycle.Event?) {
        synchronized(deliverLock) {
            val current = listener ?: return
            // The mark is captured here, under the lock, so each delivery reports the state at the
            // time of its event rather than when the main thread runs it.
            pending.addLast(Delivery(current, mark(), event))
        }
        drainOnMain()
    }

    private fun drainOnMain() {
        if (mainThread.isCurrent()) drain() else mainThread.post(::drain)
    }

    private fun drain() {
        synchronized(deliverLock) {
            // Re-entry guard: if a listener call leads back here on the main thread, the loop that
            // is already running picks up the new entries, which keeps their order.
            if (draining) return
            draining = true
        }
        while (true) {
            val next = synchronized(deliverLock) {
                // draining is cleared in the same locked step that finds the queue empty, so an
                // entry added right after that gets a drain of its own.
                pending.removeFirstOrNull().also { if (it == null) draining = false }
            } ?: return
            val current = synchronized(deliverLock) { listener }
            // Entries queued for a listener that has since been replaced or cleared are dropped.
            if (current !== next.target) continue
            try {
                next.target(next.mark, next.event)
            } catch (t: Throwable) {
                logger.w("Background latch listener failed: ${t.message}")
            }
        }
    }

    fun foregroundedSince(mark: BackgroundMark): Boolean? = when {
        !mark.known -> null
        else -> !mark.backgrounded && stops.get() == mark.stops
    }

    fun install() {
        val lifecycle = runCatching(ownerLifecycleProvider).getOrNull()
        if (lifecycle != null && lifecycle.currentState != Lifecycle.State.INITIALIZED) {
            install(lifecycle)
            return
        }
        // Only the first caller registers; a failure below resets registered, so a later call can
        // try again.
        if (!registered.compareAndSet(false, true)) return
        runCatching {
            backgrounded = !AppForeground.isStarted()
            known.set(true)
            AppForeground.addObserver { _, event -> onLifecycleEvent(event) }
            deliver(null)
        }.onFailure { t ->
            known.set(false)
            registered.set(false)
            logger.w("Could not observe the process lifecycle: ${t.message}")
        }
    }

    internal fun install(lifecycle: Lifecycle) {
        if (!registered.compareAndSet(false, true)) return
        runCatching {
            if (lifecycle.currentState == Lifecycle.State.INITIALIZED) {
                awaitingAttach.set(true)
                logger.d("Process lifecycle is not attached yet; appForegrounded waits for it")
            } else {
                backgrounded = !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                known.set(true)
            }
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (awaitingAttach.compareAndSet(true, false)) {
                    backgrounded = true
                    known.set(true)
                }
                onLifecycleEvent(event)
            })
            deliver(null)
        }.onFailure { t ->
            awaitingAttach.set(false)
            known.set(false)
            registered.set(false)
            logger.w("Could not observe the process lifecycle: ${t.message}")
        }
    }

    fun mark(): BackgroundMark = BackgroundMark(backgrounded, stops.get(), known.get())

    @VisibleForTesting
    internal fun onLifecycleEvent(event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                backgrounded = true
                stops.incrementAndGet()
            }

            Lifecycle.Event.ON_START -> backgrounded = false
            else -> Unit
        }
        deliver(event)
    }

    @VisibleForTesting
    internal fun resetForTest(installed: Boolean = true) {
        backgrounded = false
        stops.set(0L)
        registered.set(installed)
        known.set(installed)
        awaitingAttach.set(false)
        ownerLifecycleProvider = { ProcessLifecycleOwner.get().lifecycle }
        mainThread = AppForeground.AndroidMainThread()
        deliver(null)
    }

    internal fun setListener(l: ((BackgroundMark, Lifecycle.Event?) -> Unit)?) {
        synchronized(deliverLock) {
            listener = l
            if (l != null) {
                // A new listener is handed the current mark at once, with a null event.
                pending.addLast(Delivery(l, mark(), null))
            }
        }
        drainOnMain()
    }

}
