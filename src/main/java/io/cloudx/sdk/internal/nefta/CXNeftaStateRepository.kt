/*
 * Keeps the current NeftaState in memory and writes each saved state to a JSON file on a
 * background scope. create reads the file off the calling thread, then builds the repository. save
 * swaps the in-memory state at once and queues a write. A queued write is skipped if a newer state
 * has replaced it before it runs. cancel stops the scope.
 */
package io.cloudx.sdk.internal.nefta

import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class CXNeftaStateRepository(
    initialState: NeftaState,
    private val file: File,
    private val scope: CoroutineScope = ThreadUtils.createScope(
        "CXNeftaStateRepository",
        ThreadUtils.IODispatcher.limitedParallelism(1),
    ),
) {
    private val logger = CXLogger.forComponent("CXNeftaStateRepository")

    /**
     * Volatile so the check inside a queued write sees a state set from any thread.
     */
    @Volatile
    var state: NeftaState = initialState
        private set

    fun cancel() {
        // Writes that have not started yet are dropped; save still updates state afterwards.
        scope.coroutineContext.cancel()
    }

    fun save(state: NeftaState) {
        this.state = state
        scope.launch {
            // Skip the write if a newer state was saved in the meantime.
            if (this@CXNeftaStateRepository.state != state) {
                return@launch
            }
            try {
                val json = JSONObject().apply {
                    put(KEY_NUID, state.nuid)
                    put(KEY_SESSION_ID, state.sessionId)
                    put(KEY_LAST_ACTIVE_TIMESTAMP, state.lastActiveTimestamp)
                    put(KEY_SESSION_START_TIME, state.sessionStartTime)
                    put(KEY_AD_OPPORTUNITY_ID, state.adOpportunityId)
                }
                file.writeText(json.toString())
            } catch (e: Exception) {
                logger.w("Failed to save nefta state", e)
            }
        }
    }

    companion object {
        suspend fun create(context: Context): CXNeftaStateRepository {
            // noBackupFilesDir keeps this file out of Android auto backup.
            val file = File(context.noBackupFilesDir, "cloudx_nefta_state")
            val initialState = withIOContext { loadNeftaState(file) }
            return CXNeftaStateRepository(initialState, file)
        }
    }
}
