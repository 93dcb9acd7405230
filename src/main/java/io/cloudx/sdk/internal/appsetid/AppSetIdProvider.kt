/*
 * Resolves the App Set ID from Google Play services and keeps it in memory and in DeviceIdStore.
 * peekAppSetId answers from memory or the stored value without waiting on the network, and
 * launches a background refresh through warmUp. getAppSetId waits on that shared refresh only when
 * nothing is stored yet. Every refresh goes through refreshAndJoin, so concurrent callers await
 * one Deferred, and fetchAndStore writes the result, null included, to the fields and the store.
 */
package io.cloudx.sdk.internal.appsetid

import android.content.Context
import com.google.android.gms.appset.AppSet
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Provides the App Set ID obtained from Google Play services.
 *
 * This implementation provides:
 * - **Persistent Caching**: the resolved value is kept in memory and stored in [DeviceIdStore]
 * - **Request Coalescing**: concurrent refreshes share a single in-flight request
 * - **Graceful Failures**: failed or cancelled requests resolve to `null`
 *
 * @param context Application context for accessing Google Play Services and DeviceIdStore
 */
internal class AppSetIdProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AppSetIdProvider")
) {

    private val logger: CloudXLogger = CXLogger.forComponent("AppSetIdProvider")

    companion object {
        private const val KEY_APP_SET_ID = "app_set_id"

        private val singleton = ContextSingleton { AppSetIdProvider(it) }
        fun instance(context: Context): AppSetIdProvider = singleton.get(context)
    }

    @Volatile
    private var cached: String? = null

    @Volatile
    private var resolved: Boolean = false

    @Volatile
    private var inFlight: Deferred<String?>? = null
    private val lock = Any()

    /**
     * Wraps the stored value so that a key saved as null still counts as present, while a missing
     * key makes persistedOrNull return null itself.
     */
    private class Persisted(val value: String?)

    private suspend fun fetchAndStore(): String? = withIOContext {
        val id = try {
            fetchAppSetId()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("Failed to get App Set ID", e)
            null
        }
        // Failures, task cancellation and blank ids arrive here as null, which is still cached,
        // marked resolved and persisted.
        cached = id
        resolved = true
        store.putString(KEY_APP_SET_ID, id)
        id
    }

    private suspend fun fetchAppSetId(): String? = suspendCancellableCoroutine { cont ->
        val client = AppSet.getClient(context)
        val task = client.appSetIdInfo
        task.addOnSuccessListener { info ->
            val id: String? = info.id
            // The isActive checks stop a listener from resuming a coroutine that was already
            // cancelled or resumed.
            if (cont.isActive) cont.resume(id.takeIf { !it.isNullOrBlank() })
        }
        task.addOnFailureListener { error ->
            logger.w("App Set ID request failed", error)
            if (cont.isActive) cont.resume(null)
        }
        task.addOnCanceledListener {
            if (cont.isActive) cont.resume(null)
        }
    }

    private fun persistedOrNull(): Persisted? {
        return if (store.contains(KEY_APP_SET_ID)) {
            Persisted(store.getString(KEY_APP_SET_ID))
        } else null
    }

    private suspend fun refreshAndJoin(): String? {
        val job: Deferred<String?> = synchronized(lock) {
            // Reuses the running job so concurrent callers share one request, and replaces a
            // finished job with a new one.
            inFlight?.takeIf { it.isActive } ?: run {
                val new = scope.async {
                    fetchAndStore()
                }
                inFlight = new
                // Clear when done
                new.invokeOnCompletion {
                    // Clears the slot only if no newer job has taken it since.
                    synchronized(lock) { if (inFlight === new) inFlight = null }
                }
                new
            }
        }
        return job.await()
    }

    suspend fun getAppSetId(): String? {
        val mem = peekAppSetId()
        // When nothing was stored, peekAppSetId has already started a refresh, so refreshAndJoin
        // joins it instead of starting a second one.
        if (resolved) return cached
        return mem ?: refreshAndJoin()
    }

    suspend fun peekAppSetId(): String? {
        if (resolved) return cached
        val disk = withIOContext { persistedOrNull() }
        // Checked again because a refresh may have finished while the store was read, and its
        // value is newer.
        if (resolved) return cached
        if (disk != null) {
            cached = disk.value
            resolved = true
            // A refresh is launched even when a stored value exists, so the cached and stored
            // values are updated in the background.
            warmUp()
            return disk.value
        }
        warmUp()
        return null
    }

    fun warmUp() {
        scope.launch {
            refreshAndJoin()
        }
    }
}
