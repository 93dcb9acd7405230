package io.cloudx.sdk.internal.advertisingid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Fetches the device's Google Advertising ID on demand and caches it in memory and persistently.
 */
internal class AdvertisingIdProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AdvertisingIdProvider"),
) {

    companion object {
        private const val KEY_ADVERTISING_ID = "advertising_id"
        private const val KEY_LIMIT_AD_TRACKING = "limit_ad_tracking"

        /** Anonymous advertising ID placeholder used when LAT is enabled or no ID is available */
        const val ANONYMOUS_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

        private val singleton = ContextSingleton { AdvertisingIdProvider(it) }

        fun instance(context: Context): AdvertisingIdProvider = singleton.get(context)
    }

    private val logger: CloudXLogger = CXLogger.forComponent("AdvertisingIdProvider")

    /** In-memory cache. Volatile for safe reads from any thread. */
    @Volatile
    private var cached: AdvertisingIdData? = null

    /** Guards updates of [inFlight]. */
    private val lock = Any()

    /** The in-flight fetch job, or null if none. Guarded by [lock]. */
    @Volatile
    private var inFlight: Deferred<AdvertisingIdData>? = null

    /**
     * Fetches a fresh advertising ID from Google Play Services on the IO context,
     * caches it in memory and persists it. Returns the resolved [AdvertisingIdData].
     */
    private suspend fun fetchAndStore(): AdvertisingIdData = withIOContext {
        val advertisingIdInfo = try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("Failed to get advertising ID", e)
            null
        }

        // When Play Services gives no info, tracking is treated as limited, so only the anonymous
        // ID is produced.
        val isLimitAdTracking = advertisingIdInfo?.isLimitAdTrackingEnabled ?: true

        val data = AdvertisingIdData(
            advertisingId = if (isLimitAdTracking) {
                // LAT enabled - use anonymous advertising ID
                ANONYMOUS_ADVERTISING_ID
            } else {
                // LAT disabled - use real advertising ID
                advertisingIdInfo?.id ?: ANONYMOUS_ADVERTISING_ID
            },
            isLimitAdTrackingEnabled = isLimitAdTracking,
        )

        // Populate memory cache first, then persist.
        cached = data
        // Written after the memory cache so readers on other threads see the new value before the
        // disk write ends.
        store.putString(KEY_ADVERTISING_ID, data.advertisingId)
        store.putBoolean(KEY_LIMIT_AD_TRACKING, data.isLimitAdTrackingEnabled)

        // Log the IFA so testers can use it for test whitelisting.
        logger.i("Device IFA for test whitelisting: ${data.advertisingId} (LAT: ${data.isLimitAdTrackingEnabled})")

        data
    }

    /**
     * Returns the persisted advertising ID, if one has ever been stored.
     */
    private fun persistedOrNull(): AdvertisingIdData? {
        // Only the ID decides whether a value was persisted; a missing ID means a cold read.
        val id = store.getString(KEY_ADVERTISING_ID) ?: return null
        // Defaults to limited tracking if the flag was never written alongside the ID.
        val lat = store.getBoolean(KEY_LIMIT_AD_TRACKING, true)
        return AdvertisingIdData(advertisingId = id, isLimitAdTrackingEnabled = lat)
    }

    /**
     * Refreshes the advertising ID, coalescing concurrent callers onto one fetch.
     *
     * - If no fetch is in flight, a new one is started on [scope].
     * - Any caller that arrives while that fetch is in flight **joins it** (awaits the
     *   same job) instead of launching a duplicate.
     * - The job clears itself from [inFlight] once it completes.
     */
    private suspend fun refreshAndJoin(): AdvertisingIdData {
        val job = synchronized(lock) {
            // A job that has already finished is not reused, so a later call always starts a fresh
            // fetch rather than returning a stale result.
            inFlight?.takeIf { it.isActive } ?: scope.async {
                fetchAndStore()
            }.also { newJob ->
                inFlight = newJob
                newJob.invokeOnCompletion {
                    synchronized(lock) {
                        // The identity check keeps a late completion handler from clearing a newer
                        // job that replaced this one.
                        if (inFlight === newJob) inFlight = null
                    }
                }
            }
        }

        // Awaiting here rethrows any failure from the shared job to every caller that joined it.
        return job.await()
    }

    /**
     * Returns the advertising ID and LAT status.
     *
     * - A memory-cached value is returned immediately.
     * - A value read from disk is cached and returned, then a non-blocking
     *   [warmUp] is kicked off to refresh it.
     * - Cold reads (nothing persisted yet) suspend on either joining an already
     *   in-flight refresh or starting one.
     *
     * `suspend` so the disk read is dispatched off the main thread internally.
     */
    suspend fun getAdvertisingId(): AdvertisingIdData? {
        cached?.let { return it }

        val persisted = withIOContext { persistedOrNull() }
        // A concurrent fetch may have filled the cache while the disk read ran; its fresher value
        // wins over the persisted one.
        cached?.let { return it }

        if (persisted != null) {
            cached = persisted
            // The persisted value may be out of date, so it is served at once while a refresh runs
            // in the background.
            warmUp()
            return persisted
        }

        return refreshAndJoin()
    }

    /**
     * Kicks off a background refresh without blocking the caller, coalesced onto the
     * same in-flight job as [getAdvertisingId] — so it joins/starts one fetch instead
     * of launching its own. The resolved id lands in [cached] for the next read.
     */
    fun warmUp() {
        // Launched without awaiting, so callers return at once; the result only updates the cache.
        scope.launch { refreshAndJoin() }
    }
}
