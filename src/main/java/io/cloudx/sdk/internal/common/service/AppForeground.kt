package io.cloudx.sdk.internal.common.service

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.internal.CXLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * CloudX foreground tracker.
 *
 * Purpose:
 * Exposes an app foreground/background API and delegates the implementation details to an
 * [Engine]. Consumers see only app-level lifecycle signals and the most recently resumed Activity.
 *
 * How it works:
 * - The public object is a facade over an [Engine].
 * - The default engine uses the [ProcessLifecycleOwner] lifecycle. While that lifecycle is still
 *   INITIALIZED, the engine falls back to Activity lifecycle callbacks.
 * - The fallback path counts started activities, schedules debounced STOP checks, and re-checks
 *   process importance before emitting final STOP.
 * - ON_START is emitted immediately when the tracker sees the first started Activity.
 * - ON_STOP is debounced (700 ms by default) to avoid false background callbacks during normal
 *   Activity transitions.
 * - While process importance is FOREGROUND or VISIBLE, the STOP check is retried after 700, 1400,
 *   2800, then 5000 ms until 60 seconds of retries have elapsed; a retry emits STOP as soon as the
 *   process is no longer important.
 * - When the owner lifecycle takes over from the fallback with a non-START event, STOP is emitted
 *   after the debounce if the owner is not at least STARTED.
 * - Only ON_START and ON_STOP are emitted.
 *
 * Public API:
 * - [install]
 * - [isStarted]
 * - [addObserver]
 * - [removeObserver]
 * - [events]
 * - [resumedActivity]
 * - [seedResumedActivity]
 */
@Suppress("unused")
object AppForeground {
    private val logger = CXLogger.forComponent("AppForeground")

    /**
     * Volatile because the test hooks replace the engine from another thread while callers read
     * it.
     */
    @Volatile
    private var engine: Engine = createDefaultEngine()

    private fun createDefaultEngine(): Engine = Engine(
        ownerLifecycle = { ProcessLifecycleOwner.get().lifecycle },
        processImportance = { processImportanceProvider() },
        mainThread = AndroidMainThread(),
        registerActivityCallbacks = { application, callbacks ->
            application.registerActivityLifecycleCallbacks(callbacks)
        },
        unregisterActivityCallbacks = { application, callbacks ->
            application.unregisterActivityLifecycleCallbacks(callbacks)
        },
    )

    internal var processImportanceProvider: () -> Int = {
        ActivityManager.RunningAppProcessInfo().also {
            ActivityManager.getMyMemoryState(it)
        }.importance
    }

    /**
     * Installs the Activity callback fallback. Safe to call from multiple services; installation is
     * idempotent and the setup itself runs on the main thread.
     */
    fun install(context: Context) {
        engine.install(context)
    }

    fun isStarted(): Boolean = engine.isStarted()

    fun addObserver(observer: LifecycleEventObserver) {
        engine.addObserver(observer)
    }

    fun removeObserver(observer: LifecycleEventObserver) {
        engine.removeObserver(observer)
    }

    /**
     * Stream of ON_START / ON_STOP events for coroutine consumers. Each collector registers its own
     * observer; events are buffered (Channel.BUFFERED) so their order is preserved, and the stream
     * runs on the immediate main dispatcher.
     */
    val events: Flow<Lifecycle.Event>
        get() = engine.events

    /**
     * Return the Activity that most recently fired onActivityResumed. Returns null if no Activity has
     * been resumed or the last resumed Activity has been garbage collected (WeakReference).
     */
    fun resumedActivity(): Activity? = engine.resumedActivity()

    /**
     * Records [activity] as resumed if, on a later main-thread pass, it is still the pending seed, no
     * other resumed Activity is known, it is neither finishing nor destroyed and, for a
     * [LifecycleOwner], its lifecycle is at least RESUMED.
     */
    fun seedResumedActivity(activity: Activity) {
        engine.seedResumedActivity(activity)
    }

    internal class Engine(
        private val ownerLifecycle: () -> Lifecycle,
        private val processImportance: () -> Int,
        private val mainThread: MainThread,
        private val registerActivityCallbacks: (Application, Application.ActivityLifecycleCallbacks) -> Unit,
        private val unregisterActivityCallbacks: (Application, Application.ActivityLifecycleCallbacks) -> Unit,
        private val debounceMs: Long = 700L,
    ) {
        /**
         * Set at the moment install is first called, before the posted setup has actually run.
         */
        private val installed = AtomicBoolean(false)
        private val seeded = AtomicBoolean(false)
        // Set once the owner lifecycle has left INITIALIZED; from then on the owner is authoritative
        // and the Activity fallback callbacks are ignored.
        private val ownerAttached = AtomicBoolean(false)
        private val observingOwner = AtomicBoolean(false)
        private val startedActivitiesLock = Any()
        /**
         * Weak keys keep an Activity that disappears without onActivityStopped from holding the
         * started set open forever.
         */
        private val startedActivities =
            Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

        @Volatile
        private var trackerStarted = false
        @Volatile
        private var pendingStopRunnable: Runnable? = null
        private val resumedActivities = ArrayList<WeakReference<Activity>>()
        private var pendingSeed: WeakReference<Activity>? = null
        /**
         * Set when the stopping Activity is being recreated, and cleared by the next
         * onActivityStarted.
         */
        @Volatile
        private var configChangeInProgress = false

        // Observers registered on the Activity fallback path.
        private val observers = CopyOnWriteArraySet<LifecycleEventObserver>()
        private val observerTargets = ConcurrentHashMap<LifecycleEventObserver, ObserverTarget>()
        // Last emitted lifecycle event; used to avoid duplicates.
        @Volatile
        private var lastEmittedEvent: Lifecycle.Event? = null

        val activityCallbacks: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                if (ownerAttached.get()) return
                // Any Activity starting cancels a pending debounced STOP.
                cancelPendingStop()
                // Clear the config-change flag once a replacement Activity starts.
                if (configChangeInProgress) configChangeInProgress = false
                synchronized(startedActivitiesLock) {
                    startedActivities.add(activity)
                }
                if (!trackerStarted) {
                    trackerStarted = true
                    lastEmittedEvent = Lifecycle.Event.ON_START
                    notifyObservers(Lifecycle.Event.ON_START)
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // Removing any existing entry for this Activity before appending keeps at most one
                // entry per Activity and moves it to the end, so the last element is always the
                // most recently resumed one. Cleared references are dropped in the same pass.
                resumedActivities.removeAll { it.get() == null || it.get() === activity }
                resumedActivities.add(WeakReference(activity))
            }

            override fun onActivityPaused(activity: Activity) {
                resumedActivities.removeAll { it.get() == null || it.get() === activity }
                if (pendingSeed?.get() === activity) pendingSeed = null
            }

            override fun onActivityStopped(activity: Activity) {
                if (ownerAttached.get()) return

                // The replacement Activity's onActivityStarted cancels this check during a normal
                // recreation.
                if (activity.isChangingConfigurations) {
                    // The Activity is being recreated; still schedule a STOP check if nothing is left
                    // started, so a recreation that never completes does not pin the started state.
                    val empty = synchronized(startedActivitiesLock) {
                        startedActivities.remove(activity)
                        startedActivities.isEmpty()
                    }
                    configChangeInProgress = true
                    if (empty && trackerStarted) {
                        cancelPendingStop()
                        scheduleStopCheck()
                    }
                    return
                }

                // Ignore a stop of an Activity that was never counted while others are still started.
                val wasStarted: Boolean
                val allStopped: Boolean
                synchronized(startedActivitiesLock) {
                    wasStarted = startedActivities.remove(activity)
                    allStopped = startedActivities.isEmpty()
                }
                // A stop for an Activity that was never counted is still processed when nothing
                // else is started, so the background check is scheduled anyway.
                if (!wasStarted && !allStopped) return

                if (trackerStarted) {
                    cancelPendingStop()
                    scheduleStopCheck()
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }

        private fun cancelPendingStop() {
            pendingStopRunnable?.let {
                mainThread.removeCallbacks(it)
                pendingStopRunnable = null
            }
        }

        fun install(context: Context) {
            // compareAndSet makes install take effect only once per engine, even with concurrent
            // callers.
            if (!installed.compareAndSet(false, true)) return
            mainThread.post {
                // Prefers the application context and falls back to the context itself when that
                // is already an Application. With neither, no fallback callbacks are registered,
                // but the owner is still observed.
                val application = context.applicationContext as? Application ?: context as? Application
                application?.let { registerActivityCallbacks(it, activityCallbacks) }
                observeOwnerIfNeeded()

                // An owner lifecycle past INITIALIZED is authoritative; otherwise seed the fallback
                // tracker from the current process importance.
                val ownerState = runCatching { ownerLifecycle() }.getOrNull()?.currentState
                // When the owner is already past INITIALIZED, the fallback seed is skipped
                // entirely.
                if (ownerState != null && ownerState != Lifecycle.State.INITIALIZED) {
                    ownerAttached.set(true)
                } else {
                    val importance = runCatching { processImportance() }.getOrDefault(IMPORTANCE_GONE)
                    // Seeds the fallback from process importance, because activities started
                    // before registration never reach onActivityStarted.
                    trackerStarted = importance == IMPORTANCE_FOREGROUND || importance == IMPORTANCE_VISIBLE

                    if (trackerStarted) {
                        lastEmittedEvent = Lifecycle.Event.ON_START // seeded START prevents a duplicate ON_START
                        // A seeded START still needs a STOP check, since no onActivityStopped may
                        // ever come for activities started before install.
                        scheduleStopCheck()
                    }
                }
                // isStarted uses trackerStarted only once this flag is set; before that it reads
                // importance directly.
                seeded.set(true)
            }
        }

        private fun observeOwnerIfNeeded() {
            // Keeps the owner observer from being added twice; it is reset on failure so a later
            // call can retry.
            if (!observingOwner.compareAndSet(false, true)) return
            runCatching {
                val ownerLifecycle = ownerLifecycle()
                // An owner already past INITIALIZED is authoritative immediately, before any of
                // its events arrive.
                if (ownerLifecycle.currentState != Lifecycle.State.INITIALIZED) {
                    ownerAttached.set(true)
                }
                ownerLifecycle.addObserver(
                    LifecycleEventObserver { _, event ->
                        onOwnerEvent(event)
                    },
                )
            }.onFailure {
                // Allow a later attempt to observe the owner lifecycle.
                observingOwner.set(false)
            }
        }

        private fun onOwnerEvent(event: Lifecycle.Event) {
            // The first owner event switches tracking over from the Activity fallback.
            val wasOwnerAttached = ownerAttached.getAndSet(true)
            // Any pending fallback STOP check is cancelled on handoff and on every owner START or
            // STOP. Otherwise a stale fallback STOP could fire after the owner has already
            // reported the real state.
            if (!wasOwnerAttached || event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
                cancelPendingStop()
            }
            if (!wasOwnerAttached) {
                // The fallback reported START but the owner's first event is something else. A
                // reconcile decides after the debounce whether STOP is still owed, so observers
                // are not left in START.
                if (event != Lifecycle.Event.ON_START && lastEmittedEvent == Lifecycle.Event.ON_START) {
                    scheduleHandoffReconcile()
                }
            }
            if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
                // START is suppressed when the last emitted event was already START, including a
                // START seeded by install. STOP is forwarded each time the owner reports it.
                if (event != Lifecycle.Event.ON_START || lastEmittedEvent != Lifecycle.Event.ON_START) {
                    lastEmittedEvent = event
                    notifyObservers(event)
                }
            }
        }

        // After the debounce, emit STOP if the owner is not started but the fallback last reported START.
        private fun scheduleHandoffReconcile() {
            // The reconcile shares pendingStopRunnable with the stop checks, so an owner START or
            // STOP arriving within the debounce cancels it.
            val runnable = Runnable {
                pendingStopRunnable = null
                val started = runCatching {
                    // A failing owner lookup counts as not started.
                    ownerLifecycle().currentState.isAtLeast(Lifecycle.State.STARTED)
                }.getOrDefault(false)
                if (!started && lastEmittedEvent == Lifecycle.Event.ON_START) {
                    lastEmittedEvent = Lifecycle.Event.ON_STOP
                    notifyObservers(Lifecycle.Event.ON_STOP)
                }
            }
            pendingStopRunnable = runnable
            mainThread.postDelayed(debounceMs, runnable)
        }

        /**
         * Every scheduled check replaces pendingStopRunnable. Callers cancel the previous one
         * first, so at most one check is pending.
         */
        private fun scheduleStopCheck(delayMs: Long = debounceMs, recheckAttempt: Int = 0, recheckElapsedMs: Long = 0L) {
            // Emits STOP once no Activity is started and the process is no longer important; while it
            // still is, re-checks with growing delays until MAX_RECHECK_DURATION_MS has elapsed.
            val runnable = Runnable {
                pendingStopRunnable = null
                // The owner lifecycle may have taken over while this check was waiting; from then
                // on only owner events are emitted.
                if (ownerAttached.get()) return@Runnable
                if (!trackerStarted) return@Runnable

                val active = synchronized(startedActivitiesLock) {
                    startedActivities.isNotEmpty()
                }
                // A failing importance query counts as IMPORTANCE_GONE, so an error is treated as
                // background and lets STOP through.
                val importance = runCatching { processImportance() }.getOrDefault(IMPORTANCE_GONE)
                val foreground = importance == IMPORTANCE_FOREGROUND ||
                    importance == IMPORTANCE_VISIBLE
                // Nothing is rescheduled while an Activity is still started. The next
                // onActivityStopped that leaves the set empty schedules a fresh check.
                if (!active && !foreground && trackerStarted) {
                    trackerStarted = false
                    lastEmittedEvent = Lifecycle.Event.ON_STOP
                    notifyObservers(Lifecycle.Event.ON_STOP)
                } else if (!active && trackerStarted && recheckElapsedMs < MAX_RECHECK_DURATION_MS) {
                    // Recheck delays grow from 700 to 1400 to 2800 ms, then stay at 5000 ms.
                    // Elapsed time runs 700, 2100, 4900, 9900 and so on up to 59900. The check
                    // scheduled at 64900 is the last one, because 64900 is not below
                    // MAX_RECHECK_DURATION_MS.
                    val pauseMs = when (recheckAttempt) {
                        0 -> 700L
                        1 -> 1400L
                        2 -> 2800L
                        else -> 5000L
                    }
                    scheduleStopCheck(pauseMs, recheckAttempt + 1, recheckElapsedMs + pauseMs)
                }
            }
            pendingStopRunnable = runnable
            mainThread.postDelayed(delayMs, runnable)
        }

        fun addObserver(observer: LifecycleEventObserver) {
            val ownerLifecycle = runCatching { ownerLifecycle() }.getOrNull()
            // With an attached owner, the observer is registered on the owner lifecycle itself.
            // The androidx Lifecycle then delivers it the events up to the current state and every
            // event afterwards, not only START and STOP.
            if (ownerLifecycle != null && ownerLifecycle.currentState != Lifecycle.State.INITIALIZED) {
                ownerAttached.set(true)
                // The target is remembered so removeObserver unregisters from the same place it
                // was added.
                observerTargets[observer] = ObserverTarget.OWNER
                ownerLifecycle.addObserver(observer)
            } else {
                // On the fallback path the owner is observed too, so this observer still gets
                // events after the owner takes over.
                observeOwnerIfNeeded()
                observers.add(observer)
                observerTargets[observer] = ObserverTarget.TRACKER
            }
        }

        val events: Flow<Lifecycle.Event>
            get() = callbackFlow {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
                        // trySend never suspends the lifecycle callback; the buffer set below
                        // absorbs bursts in order.
                        trySend(event)
                    }
                }
                addObserver(observer)
                awaitClose { removeObserver(observer) }
            }.buffer(Channel.BUFFERED).flowOn(Dispatchers.Main.immediate)

        fun isStarted(): Boolean {
            val ownerState = runCatching { ownerLifecycle() }.getOrNull()?.currentState
            // A live owner state wins over every fallback signal.
            if (ownerState != null && ownerState != Lifecycle.State.INITIALIZED) return ownerState.isAtLeast(Lifecycle.State.STARTED)

            if (ownerAttached.get()) return ownerState?.isAtLeast(Lifecycle.State.STARTED) ?: false

            // Once the install setup has run, the fallback tracker state is used.
            if (installed.get() && seeded.get()) return trackerStarted

            // Used only before install's setup has run: the current importance stands in for the
            // tracker.
            val importance = runCatching { processImportance() }.getOrDefault(IMPORTANCE_GONE)
            return importance == IMPORTANCE_FOREGROUND || importance == IMPORTANCE_VISIBLE
        }

        internal fun notifyObservers(event: Lifecycle.Event) {
            val owner = runCatching { ProcessLifecycleOwner.get() }.getOrNull() ?: object : LifecycleOwner {
                override val lifecycle: Lifecycle
                    get() = ownerLifecycle()
            }
            // Isolate a single bad observer: one throwing must not skip subsequent observers.
            for (observer in observers) {
                runCatching { observer.onStateChanged(owner, event) }
            }
        }

        fun removeObserver(observer: LifecycleEventObserver) {
            when (observerTargets.remove(observer)) {
                ObserverTarget.OWNER -> runCatching { ownerLifecycle().removeObserver(observer) }
                ObserverTarget.TRACKER -> observers.remove(observer)
                // Covers observers that were never added or were already removed; each removal
                // tolerates absence.
                null -> {
                    // Unknown target: remove it from both places.
                    observers.remove(observer)
                    runCatching { ownerLifecycle().removeObserver(observer) }
                }
            }
        }

        private enum class ObserverTarget {
            OWNER,
            TRACKER,
        }

        fun resumedActivity(): Activity? {
            // Cleared references are pruned so a collected Activity never shadows an older live
            // one.
            resumedActivities.removeAll { it.get() == null }
            return resumedActivities.lastOrNull()?.get()
        }

        fun seedResumedActivity(activity: Activity) {
            mainThread.post {
                pendingSeed = WeakReference(activity)
                // The zero-delay post runs only after callbacks already queued on the main thread.
                // An onActivityPaused delivered in between clears pendingSeed, and an
                // onActivityResumed fills resumedActivities; either one makes this seed give up.
                mainThread.postDelayed(0L) {
                    // Identity check: a newer seedResumedActivity call replaces pendingSeed, so
                    // only the latest requested Activity can be recorded.
                    if (pendingSeed?.get() !== activity) return@postDelayed
                    pendingSeed = null
                    if (resumedActivities.any { it.get() != null }) return@postDelayed
                    // Skip finishing/destroyed activities and lifecycle owners that are not resumed.
                    if (activity.isFinishing || activity.isDestroyed) return@postDelayed
                    if (activity is LifecycleOwner) {
                        val state = activity.lifecycle.currentState
                        if (!state.isAtLeast(Lifecycle.State.RESUMED)) return@postDelayed
                    }
                    resumedActivities.add(WeakReference(activity))
                }
            }
        }
    }

    internal interface MainThread {
        fun isCurrent(): Boolean
        fun post(block: () -> Unit)
        fun postDelayed(delayMs: Long, runnable: Runnable)
        fun removeCallbacks(runnable: Runnable)
    }

    internal class AndroidMainThread : MainThread {
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        override fun isCurrent(): Boolean = runCatching {
            // If the looper query throws, the caller is assumed to be on the main thread, so post
            // runs the block inline instead of dropping it.
            Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()
        }.getOrDefault(true)

        override fun post(block: () -> Unit) {
            if (isCurrent()) {
                block()
                return
            }
            val posted = runCatching { handler.post { block() } }
            // If the handler cannot be used, the block runs on the calling thread rather than
            // being lost.
            if (posted.isFailure) block()
        }

        override fun postDelayed(delayMs: Long, runnable: Runnable) {
            val posted = runCatching { handler.postDelayed(runnable, delayMs) }
            // If posting fails, the runnable runs at once and the delay is ignored.
            if (posted.isFailure) runnable.run()
        }

        override fun removeCallbacks(runnable: Runnable) {
            // Removal failures are swallowed; cancelling a runnable that was never posted does
            // nothing.
            runCatching { handler.removeCallbacks(runnable) }
        }
    }

    private const val MAX_RECHECK_DURATION_MS = 60_000L

    internal fun resetForTest() {
        // Restores the real importance source along with a fresh engine, so test overrides do not
        // leak between tests.
        processImportanceProvider = {
            ActivityManager.RunningAppProcessInfo().also {
                ActivityManager.getMyMemoryState(it)
            }.importance
        }
        engine = createDefaultEngine()
    }

    internal fun setEngineForTest(testEngine: Engine) {
        engine = testEngine
    }
}
