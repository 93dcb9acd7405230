package io.cloudx.sdk.internal.state

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.withIOContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import java.io.File

/**
 * Provides a stable installation ID.
 *
 * Reads are local: the ID is served from [SharedPreferences].
 * Reconciliation/persistence against the [InstallIdStore] runs in the background.
 *
 * First use resolves an id in order:
 * 1. [SharedPreferences].
 * 2. Legacy no-backup file (read once, then deleted).
 * 3. Generate new: random UUID.
 *
 * Once resolved the value is persisted to preferences and reconciled with the store in the background;
 * subsequent [getInstallId] calls return the stored value.
 *
 * @param context Android context for shared preferences / file access
 * @param store backend for persistence outside the app's local storage
 */
internal class InstallIdProvider(
    private val context: Context,
    private val store: InstallIdStore = BlockStoreInstallIdStore(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("InstallIdProvider"),
) {
    @Volatile
    internal var healJob: Job? = null
        private set

    @Volatile
    private var inFlight: Deferred<String>? = null
    private val lock = Any()

    /** Returns the install ID, generating and persisting it on first call. Subsequent calls return the stored value. */
    @WorkerThread
    suspend fun getInstallId(): String = withIOContext {
        prefsId()?.let { return@withIOContext it }

        // Concurrent callers share a single in-flight resolution.
        val job: Deferred<String> = synchronized(lock) {
            val existing = inFlight
            // A finished or cancelled resolution is not reused; a new one starts so a failed
            // attempt does not poison later calls.
            if (existing != null && existing.isActive) {
                existing
            } else {
                val created = scope.async { resolveOnce() }

                inFlight = created
                created.invokeOnCompletion {
                    synchronized(lock) {
                        // Identity check keeps a late completion of an older job from clearing a
                        // newer in-flight resolution.
                        if (inFlight === created) inFlight = null
                    }
                }
                created
            }
        }

        job.await()
    }

    private suspend fun resolveOnce(): String = withIOContext {
        // Re-checked inside the shared job because another resolution may have persisted an id
        // after the caller's first check.
        prefsId()?.let { return@withIOContext it }

        // The legacy file is consulted only when preferences hold no id, so it is read at most
        // once before deletion.
        val id = migrateLegacyFile() ?: randomUUID()

        // Local write happens before the reconcile is launched, since reconcile returns early when
        // preferences are empty.
        persistLocal(id)

        healJob = scope.launch { reconcile() }

        id
    }

    /** Kicks off the background reconcile without blocking the caller. */
    @AnyThread
    fun warmUp() {
        scope.launch { reconcile() }
    }

    @WorkerThread
    internal suspend fun warmUpBlocking() = reconcile()

    /**
     * Reconciles the local ID with the store: pushes the local ID when the store has none,
     * adopts the store's ID locally when they differ.
     */
    private suspend fun reconcile() {
        // Blank stored values count as absent, both locally and remotely.
        val local = prefsId() ?: return
        val remote = store.retrieve()?.takeIf { it.isNotBlank() }
        when {
            remote == null -> store.store(local)
            // The store's id wins over the local one, so the local id can change after it was
            // first returned.
            remote != local -> persistLocal(remote)
        }
    }

    // persistence

    private val prefs get() = context.getSharedPreferences("cloudx_sdk_state", Context.MODE_PRIVATE)

    private fun prefsId(): String? =
        prefs.getString("install_id", null)?.takeIf { it.isNotBlank() }

    private fun persistLocal(id: String) {
        // commit writes synchronously so the id is on disk before callers or the reconcile read it
        // back.
        prefs.edit().putString("install_id", id).commit()
    }

    /**
     * Any I/O failure yields null, falling through to a new random id.
     */
    private fun migrateLegacyFile(): String? = runCatching {
        val legacy = File(context.noBackupFilesDir, "cloudx_install_id")

        if (!legacy.exists()) return null

        val read = legacy.readText().takeIf { it.isNotBlank() }

        // Deleted even when blank, so an empty legacy file is not retried.
        legacy.delete()

        return@runCatching read
    }.getOrNull()

    @WorkerThread
    companion object {
        private val singleton = ContextSingleton { InstallIdProvider(it) }
        fun instance(context: Context): InstallIdProvider = singleton.get(context)
    }
}
