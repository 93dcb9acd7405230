package com.moloco.sdk.internal.bidsession

import com.moloco.sdk.acm.ClientMetricEvent
import com.moloco.sdk.acm.recorder.MetricsRecorder
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.client_metrics_data.MetricEventName
import com.moloco.sdk.internal.scheduling.Schedulers
import com.moloco.sdk.internal.services.DataStoreService
import com.moloco.sdk.internal.services.TimeProvider
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * In-memory store for the current bid session.
 *
 * State access is synchronized; persistence via [DataStoreService] is serialized with a [Mutex].
 */
internal class BidSessionRepository(
    private val dataStoreService: DataStoreService,
    private val timeProvider: TimeProvider,
    private val metricsRecorder: MetricsRecorder = MetricsRecorder.default(),
    private val scope: CoroutineScope = CoroutineScope(Schedulers.get().io + SupervisorJob()),
) {

    @Serializable
    private data class SessionData(
        val sessionId: String,
        val createdAtMs: Long,
        val updatedAtMs: Long,
    )

    private var session: BidSession? = null
    private var configured: Boolean = false
    private var enabled: Boolean = false
    private var sessionTimeoutMs: Long = 0L
    private var revision: Long = 0L
    private var generation: Int = 0
    private var isRestoring: Boolean = false
    private var restoreCompletion: CompletableDeferred<Unit>? = null
    internal data class FallbackTouchPreparation(
        val fallbackGeneration: Int?,
        val restoreCompletion: CompletableDeferred<Unit>?,
    )

    private val mutex = Mutex()

    internal companion object {
        const val TAG = "BidSessionRepository"
        const val STORAGE_KEY = "bid_session_store"
        const val DEFAULT_TIMEOUT_MS = 30 * 60 * 1000L
    }

    /**
     * Current bid session revision counter.
     */
    @Synchronized
    fun getRevision(): Long = revision

    /**
     * Applies the remote bid session state synchronously.
     *
     * When enabled, returns the new generation for a follow-up persisted-session read via
     * [readPersistedSession].
     */
    @Synchronized
    internal fun startSession(enabled: Boolean, timeoutMs: Long): Int? = applySessionState(enabled, timeoutMs)

    /**
     * Reads and deserializes the persisted session if the remote bid session is enabled.
     *
     * If the repository already has an active session, the persisted value is ignored.
     *
     * This read does not promote the persisted session into an in-use live session by itself.
     * It only restores the previously persisted snapshot into memory.
     */
    internal suspend fun readPersistedSession(generation: Int) {
        val persistedJson = try {
            dataStoreService.read(STORAGE_KEY)
        } catch (e: CancellationException) {
            // Cancellation still ends this generation's restore before rethrowing, so other
            // waiters are not left blocked on restoreCompletion.
            endRestore(generation)
            throw e
        } catch (e: Exception) {
            MolocoLogger.error(TAG, "Error reading persisted bid session", e)
            endRestore(generation)
            return
        }

        restoreFromJson(persistedJson, generation)
    }

    /**
     * Waits until:
     * - bid-session disablement has been applied, or
     * - the persisted session restore finished/abandoned, and
     * - fallback touch has been applied (based on restore-completion state).
     */
    internal suspend fun awaitRevisionReady(): Long {
        while (true) {
            val preparation = prepareRestoreState()
            // A null fallbackGeneration means a generation was already seeded, so this waits on
            // that restore instead. Both paths end the restore for a generation before the
            // revision is rechecked.
            preparation.fallbackGeneration?.let { fallbackGeneration ->
                readPersistedSession(fallbackGeneration)
            } ?: preparation.restoreCompletion?.await()

            // Looping is needed because a newer startSession can replace the generation or its
            // restore between these steps, leaving the repository restoring again.
            refreshAndGetRevision()?.let { return it }
        }
    }

    internal suspend fun startSessionAndRead(enabled: Boolean, timeoutMs: Long) {
        // A null generation means sessions were disabled, so there is nothing to restore.
        val generation = startSession(enabled, timeoutMs) ?: return
        readPersistedSession(generation)
    }

    @Synchronized
    private fun endRestore(generation: Int) {
        // A stale generation must not clear the flags of a newer restore.
        if (generation != this.generation) return

        isRestoring = false
        val completion = restoreCompletion ?: return
        restoreCompletion = null
        completion.complete(Unit)
    }

    /**
     * Restores the persisted session into memory if the remote bid session is currently enabled and
     * the repository is still in flight for the same generation and has not already established a
     * live session.
     *
     * An expired persisted session is not restored.
     */
    @Synchronized
    private fun restoreFromJson(json: String?, generation: Int) {
        if (generation != this@BidSessionRepository.generation) return
        if (!enabled) {
            return
        }

        try {
            // A session created by refreshSession once restore is no longer blocking is kept, and
            // the persisted snapshot is dropped.
            if (session != null) return
            json ?: return

            val sessionData = try {
                Json.decodeFromString<SessionData>(json)
            } catch (e: Exception) {
                MolocoLogger.error(TAG, "Error deserializing persisted bid session", e)
                return
            }

            // Discard malformed or non-canonical session IDs rather than restoring them
            // into the live session.
            val parsedUuid = try {
                UUID.fromString(sessionData.sessionId)
            } catch (_: IllegalArgumentException) {
                null
            }

            // The round-trip comparison only accepts IDs in canonical UUID text form, ignoring
            // case. UUID.fromString alone would accept shortened forms such as "1-2-3-4-5".
            if (parsedUuid == null ||
                !parsedUuid.toString().equals(sessionData.sessionId, ignoreCase = true)
            ) {
                MolocoLogger.error(
                    TAG,
                    "Discarding persisted bid session with invalid sessionId",
                )
                return
            }

            val nowMs = timeProvider.now()
            if (isExpired(nowMs = nowMs, updatedAtMs = sessionData.updatedAtMs)) {
                metricsRecorder.record(ClientMetricEvent(MetricEventName.BidSessionExpired.value))
                return
            }

            this@BidSessionRepository.session =
                BidSession(
                    sessionId = sessionData.sessionId,
                    createdAtMs = sessionData.createdAtMs,
                    updatedAtMs = sessionData.updatedAtMs,
                )
            metricsRecorder.record(ClientMetricEvent(MetricEventName.BidSessionResumed.value))
            incrementRevision()
        } finally {
            // The finally block ends the restore on every early return, so waiters in
            // awaitRevisionReady are never left suspended.
            endRestore(generation)
        }
    }

    private fun isExpired(
        nowMs: Long,
        updatedAtMs: Long,
    ): Boolean {
        // A clock that went backwards, or an update stamped in the future, counts as not expired.
        if (nowMs <= updatedAtMs) return false

        return try {
            val elapsedMs =
                java.lang.Math.subtractExact(nowMs, updatedAtMs)
            // The comparison is strict. With the default timeout of 1,800,000 ms, a session last
            // updated exactly 1,800,000 ms ago is still live.
            elapsedMs > sessionTimeoutMs
        } catch (_: ArithmeticException) {
            true
        }
    }

    /**
     * Returns the current session if bid sessions are configured and enabled, or null.
     */
    @Synchronized
    fun getActiveSession(): BidSession? {
        if (!configured || !enabled) return null

        return this.session
    }

    private fun applySessionState(
        enabled: Boolean,
        timeoutMs: Long,
    ): Int? {
        val oldRestoreCompletion = restoreCompletion
        configured = true
        this.enabled = enabled
        this.sessionTimeoutMs = timeoutMs
        // Bumping the generation invalidates any read still in flight, since restoreFromJson and
        // endRestore ignore a stale generation.
        val sessionGeneration = ++this.generation
        // Disabling drops the in-memory session but leaves the persisted copy in the data store.
        if (!enabled) {
            session = null
            isRestoring = false
            restoreCompletion = null
            oldRestoreCompletion?.complete(Unit)
            return null
        }
        isRestoring = true
        restoreCompletion = CompletableDeferred()
        // The previous waiter is released only after the new deferred is installed. It then loops
        // and waits on the new restore instead of seeing isRestoring cleared.
        oldRestoreCompletion?.complete(Unit)
        return sessionGeneration
    }

    @Synchronized
    private fun incrementRevision() {
        revision += 1
    }

    private fun persistSession() {
        scope.launch {
            mutex.withLock {
                try {
                    // The snapshot is taken under the mutex at write time, not at launch.
                    // Overlapping launches therefore each write the latest session, and writes
                    // never interleave. With no session, nothing is written.
                    val sessionData = snapshotSessionData() ?: return@launch
                    val encoded = Json.encodeToString(sessionData)
                    dataStoreService.write(STORAGE_KEY, encoded)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the scope can cancel. Any other failure is only
                    // logged, and the in-memory session is kept.
                    throw e
                } catch (e: Exception) {
                    MolocoLogger.error(TAG, "Error persisting bid session", e)
                }
            }
        }
    }

    @Synchronized
    private fun prepareRestoreState(): FallbackTouchPreparation =
        if (!configured) {
            // If bid-session state has not been seeded yet, force an enabled generation here so the
            // follow-up persisted-session read can restore shared DataStore state before fallback touch.
            FallbackTouchPreparation(
                fallbackGeneration = applySessionState(enabled = true, timeoutMs = DEFAULT_TIMEOUT_MS),
                restoreCompletion = null,
            )
        } else {
            FallbackTouchPreparation(
                fallbackGeneration = null,
                restoreCompletion = restoreCompletion,
            )
        }

    @Synchronized
    private fun snapshotSessionData(): SessionData? {
        val currentSession = session ?: return null
        return SessionData(
            sessionId = currentSession.sessionId,
            createdAtMs = currentSession.createdAtMs,
            updatedAtMs = currentSession.updatedAtMs,
        )
    }

    /**
     * Refreshes or starts a new session if the TTL has expired, then persists it.
     */
    @Synchronized
    internal fun refreshSession() {
        if (!configured || !enabled) return

        val nowMs = timeProvider.now()
        val currentSession = this.session
        val isCurrentSessionActive =
            currentSession != null && !isExpired(updatedAtMs = currentSession.updatedAtMs, nowMs = nowMs)

        // A missing or expired session must not be replaced while a restore is pending. Otherwise
        // a fresh UUID could overwrite the persisted session that is still being read.
        if (!isCurrentSessionActive && isRestoring) return

        val updatedSession =
            when {
                // A live session keeps its ID and createdAtMs, and only updatedAtMs slides
                // forward.
                currentSession != null && isCurrentSessionActive -> currentSession.copy(updatedAtMs = nowMs)
                else -> {
                    if (currentSession != null) {
                        // The expired metric is recorded only when a session object existed. A
                        // first start records only the started metric.
                        metricsRecorder.record(ClientMetricEvent(MetricEventName.BidSessionExpired.value))
                    }
                    metricsRecorder.record(ClientMetricEvent(MetricEventName.BidSessionStarted.value))
                    incrementRevision()
                    BidSession(
                        sessionId = UUID.randomUUID().toString(),
                        createdAtMs = nowMs,
                        updatedAtMs = nowMs,
                    )
                }
            }

        session = updatedSession
        persistSession()
    }

    /**
     * Returns null while a restore is in progress; otherwise refreshes the session lifetime and
     * returns the revision.
     */
    @Synchronized
    private fun refreshAndGetRevision(): Long? {
        // Refreshing during a restore would either be skipped or could race the restored session,
        // so the caller retries instead.
        if (isRestoring) return null
        refreshSession()
        return revision
    }

}
