package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

/**
 * Attaches integration telemetry bridges to the SDK telemetry pipeline. Each candidate bridge is
 * loaded by class name through [AdapterObjectLoader], so an absent bridge yields `null` and is
 * skipped.
 *
 * The bridge object is expected to expose `attach(secret, sink): Boolean`, called via reflection.
 * When it returns `true`, events buffered before the answer are replayed into the
 * [EventTelemetryTracker] and later events are forwarded directly; otherwise the buffer is dropped.
 */
internal object IntegrationTelemetryResolver {

    /**
     * A bridge object on the classpath to attach, paired with the [source] string its
     * telemetry events are attributed to.
     */
    data class Candidate(val className: String, val source: String)

    /** Handshake token passed to the bridge's `attach`. */
    private const val SECRET = "cx-integration-bridge-v1"

    private val logger: CloudXLogger = CXLogger.forComponent("IntegrationTelemetryResolver")

    /** Bridges tried by default. */
    val DEFAULT_CANDIDATES = listOf(
        Candidate(
            className = "io.cloudx.integration.gam.internal.GamTelemetryBridge",
            source = "integration-gam-prebid",
        ),
    )

    /**
     * Attaches all [candidates] to [tracker]. Each candidate is attempted independently; absent
     * bridges are skipped, and a bridge that declines or fails to attach is logged and discarded.
     */
    fun resolveAndAttach(
        tracker: EventTelemetryTracker,
        candidates: List<Candidate> = DEFAULT_CANDIDATES,
    ) {
        for (candidate in candidates) {
            // A null load means the class is not on the classpath; the candidate is skipped
            // without a gate.
            val bridge = AdapterObjectLoader.load(candidate.className, logger) ?: continue
            val gate = DrainGate(candidate.source, tracker)
            // Reflection errors such as a missing attach method, a wrong signature or an exception
            // thrown inside attach all become a decline, so one bad bridge never stops the loop.
            val accepted = runCatching {
                val attach = bridge.javaClass.getMethod(
                    "attach",
                    String::class.java,
                    Function2::class.java,
                )
                val result = attach.invoke(
                    bridge,
                    SECRET,
                    { event: String, payloadJson: String -> gate.drain(event, payloadJson) },
                )
                // Anything other than a Boolean counts as a decline.
                result as? Boolean ?: false
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                logger.e("Bridge attach failed for ${candidate.className}", error)
                false
            }
            // The gate must be resolved on both paths; otherwise events queued by the bridge would
            // stay buffered forever.
            if (accepted) {
                // Flush buffered pre-attach events through the tracker, then forward everything.
                gate.enableAndReplay()
                logger.i("Attached integration telemetry bridge: ${candidate.className}")
            } else {
                // Declined or threw: drop the buffer.
                gate.discard()
                logger.d("Integration telemetry bridge declined attach: ${candidate.className}")
            }
        }
    }

    /**
     * Telemetry drain the bridge pushes into. Holds only a [WeakReference] to the tracker so
     * this cannot extend its lifetime: a drain outliving its tracker (SDK re-init or deinit)
     * logs a single warning and drops events.
     */
    private class DrainGate(
        private val source: String,
        tracker: EventTelemetryTracker,
    ) {
        /**
         * Weak so a bridge keeping this sink cannot keep an old tracker alive.
         */
        private val trackerRef = WeakReference(tracker)
        private val lock = Any()

        /**
         * Volatile so a drain on another thread sees the switch without taking the lock once
         * replay is done.
         */
        @Volatile
        private var enabled = false // written under `lock`, read lock-free in drain

        /** Events buffered until the handshake answers; null once replayed or discarded. */
        private var pending: ArrayDeque<Pair<String, String>>? = ArrayDeque()

        /** Warn only once per gate about overflow and about a collected tracker. */
        private var warnedOnOverflow = false
        private var warnedOnCollectedTracker = false

        /**
         * May be called from any thread, even before attach returns, so events are buffered until
         * the handshake is answered.
         */
        fun drain(event: String, payloadJson: String) {
            // Lock-free fast path once replay has finished.
            if (enabled) {
                emit(event, payloadJson)
                return
            }
            // Reached when the fast path saw enabled false; under the lock, pending is null either
            // after replay finished (enabled true, so emit directly) or after discard (enabled
            // false, so the event is dropped).
            val flushNow = synchronized(lock) {
                when (val backlog = pending) {
                    // Handshake already resolved between the fast-path read and lock acquisition.
                    null -> enabled
                    else -> {
                        // The buffer holds at most MAX_BUFFERED (64) events; the 65th and later
                        // pre-attach events are dropped, not queued, so memory stays bounded if
                        // the handshake never answers.
                        if (backlog.size >= MAX_BUFFERED) {
                            if (!warnedOnOverflow) {
                                warnedOnOverflow = true
                                logger.w(
                                    "Buffer full at $MAX_BUFFERED pre-attach events from $source; " +
                                        "dropping further events until the backlog replay completes",
                                )
                            }
                        } else {
                            backlog.addLast(event to payloadJson)
                        }
                        false
                    }
                }
            }
            if (flushNow) emit(event, payloadJson)
        }

        fun enableAndReplay() {
            while (true) {
                // Each event is removed under the lock but emitted outside it, so a slow tracker
                // call never blocks drain; drain keeps appending to the backlog until it is found
                // empty.
                val next = synchronized(lock) {
                    val backlog = pending ?: run {
                        // Already discarded; nothing to replay.
                        return
                    }
                    if (backlog.isEmpty()) {
                        // Clearing pending and setting enabled in the same critical section as the
                        // empty check means no event can be appended after the last removal and
                        // left unreplayed.
                        pending = null
                        enabled = true
                        return
                    }
                    backlog.removeFirst()
                }
                // Replayed events go out in arrival order; events arriving during replay join the
                // tail and are sent before the fast path opens.
                emit(next.first, next.second)
            }
        }

        fun discard() {
            // Once pending is null and enabled stays false, later drain calls fall into the null
            // branch and drop their events.
            synchronized(lock) { pending = null }
        }

        private fun emit(event: String, payloadJson: String) {
            // The tracker may have been collected; events are then dropped instead of kept alive
            // here.
            val tracker = trackerRef.get()
            if (tracker != null) {
                tracker.trackIntegrationEvent(source, event, payloadJson)
                return
            }
            // The flag is read and set in one locked step so concurrent emits log the warning at
            // most once.
            val warn = synchronized(lock) {
                (!warnedOnCollectedTracker).also { warnedOnCollectedTracker = true }
            }
            if (warn) {
                logger.w(
                    "Dropping integration telemetry from $source: the drain outlived the " +
                        "tracker it was attached to (SDK re-initialized or deinitialized)",
                )
            }
        }

        private companion object {
            // Cap on events buffered before the handshake answers.
            const val MAX_BUFFERED = 64
        }
    }
}
