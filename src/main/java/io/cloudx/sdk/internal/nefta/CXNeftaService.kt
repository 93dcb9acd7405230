/*
 * Tracks app sessions from process lifecycle events. When the app comes to the foreground, it
 * resumes the current session, or starts a new one on first launch or after 30 minutes without
 * activity. A new session calls the init endpoint and persists the new session id and nuid. Going
 * to the background stamps the last-active time. All state lives in the repository, and reads and
 * writes are serialized by one mutex, while the network call runs outside it.
 */
package io.cloudx.sdk.internal.nefta

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.utcNowEpochMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.channels.awaitClose
import kotlin.time.Duration.Companion.minutes

// Inactivity period after which a new session is started
private val SESSION_TIMEOUT_MS = 30.minutes.inWholeMilliseconds

/**
 * Turns ProcessLifecycleOwner callbacks into a flow; flowOn runs the observer registration on the
 * main thread, and buffer keeps trySend from losing events while the collector is busy.
 */
private fun processLifecycleEvents(): Flow<Lifecycle.Event> {
    return callbackFlow {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val observer = LifecycleEventObserver { _, event ->
            trySend(event)
        }
        lifecycle.addObserver(observer)
        // Unregisters the observer once collection stops, for example after cancel().
        awaitClose { lifecycle.removeObserver(observer) }
    }.buffer().flowOn(Dispatchers.Main.immediate)
}


internal class CXNeftaService(
    private val stateRepo: CXNeftaStateRepository,
    private val requestProvider: CXNeftaRequestProvider,
    private val api: CXNeftaApi,
    scope: CoroutineScope = ThreadUtils.createIOScope("CXNeftaService"),
    appLifecycleEvents: Flow<Lifecycle.Event> = processLifecycleEvents(),
    private val clock: () -> Long = { utcNowEpochMillis() },
) {
    private val logger = CXLogger.forComponent("CXNeftaService")
    private val stateMutex = Mutex()
    // Collection starts at construction, and events are handled one at a time, so a session start
    // finishes before a later ON_STOP is recorded.
    private val job: Job = scope.launch {
        appLifecycleEvents.collect { event ->
            when (event) {
                Lifecycle.Event.ON_START -> startOrResumeSession()
                Lifecycle.Event.ON_STOP -> recordLastActive()
                else -> Unit
            }
        }
    }


    // Returns the server's nuid, or null on failure or an unexpected response type; the caller
    // then keeps the stored nuid.
    private suspend fun initNeftaSession(nuid: String, sessionId: Int): String? {
        val initRequestHeaders = requestProvider.buildHeaders(nuid)
        val initRequestBody = requestProvider.buildInitRequest(nuid, sessionId)
        val result = api.init(initRequestBody, initRequestHeaders)
        if (result is CXResult.Failure) {
            logger.w("Nefta init failed: ${result.error.formattedMessage}")
        }
        return (result.successOrNull() as? CXNeftaInitResponse)?.nuid
    }

    internal suspend fun recordLastActive() = stateMutex.withLock {
        stateRepo.save(state.copy(lastActiveTimestamp = clock()))
    }

    internal suspend fun startOrResumeSession() {
        val now = clock()
        val currentState = stateMutex.withLock {
            val s = state
            val inactive = now - s.lastActiveTimestamp
            // Example: last active 10 minutes ago gives 600000 < 1800000, so the session resumes;
            // 45 minutes ago starts a new one.
            val newSession = s.lastActiveTimestamp == 0L || inactive >= SESSION_TIMEOUT_MS
            if (!newSession) {
                logger.d("Session resumed (inactive ${inactive / 1000}s, within timeout)")
                stateRepo.save(s.copy(lastActiveTimestamp = now))
                // Non-local return out of the inline withLock, which releases the lock and skips
                // the new-session path.
                return
            }
            s
        }
        val firstEver = currentState.lastActiveTimestamp == 0L
        // The first session gets id 0; otherwise a stored id of 4 becomes 5.
        val nextSessionId = if (firstEver) 0 else currentState.sessionId + 1
        val nuid = initNeftaSession(currentState.nuid, nextSessionId) ?: currentState.nuid
        // Re-reads state instead of reusing currentState, so fields not overwritten here keep
        // changes made during the init call.
        stateMutex.withLock {
            stateRepo.save(
                state.copy(
                    nuid = nuid,
                    sessionId = nextSessionId,
                    lastActiveTimestamp = now,
                    sessionStartTime = now,
                    adOpportunityId = 0,
                )
            )
        }
        logger.d("New session started: sessionId=$nextSessionId, nuid=$nuid")
    }

    fun cancel() {
        job.cancel()
        stateRepo.cancel()
    }

    val state: NeftaState
        get() = stateRepo.state

    /**
     * Increments the ad opportunity counter under the state lock, persists the new state and returns it.
     */
    suspend fun incrementAndSnapshotState(): NeftaState = stateMutex.withLock {
        // After a new session resets the counter to 0, the first call returns 1.
        val bumped = state.copy(adOpportunityId = state.adOpportunityId + 1)
        stateRepo.save(bumped)
        bumped
    }
}
