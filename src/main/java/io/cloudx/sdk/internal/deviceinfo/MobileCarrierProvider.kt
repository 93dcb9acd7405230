package io.cloudx.sdk.internal.deviceinfo

import android.content.Context
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Persist-and-snapshot provider for mobile carrier data (carrier name
 * and MCC/MNC).
 *
 * Reads `TelephonyManager` once, caches the result in memory and
 * persists it in [DeviceIdStore]. Failing to obtain the
 * `TelephonyManager` is logged and degrades to empty strings.
 */
internal class MobileCarrierProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("MobileCarrierProvider"),
) {

    private val logger: CloudXLogger = CXLogger.forComponent("MobileCarrierProvider")

    /**
     * Volatile plus the lock lets resolveAndPersist return the cached value without repeating the
     * read.
     */
    @Volatile
    private var resolved: MobileCarrierData? = null

    private val lock = Object()

    /** Persisted-only snapshot. `null` when no carrier name has been persisted yet. */
    fun persistedOrNull(): MobileCarrierData? =
        if (store.contains(KEY_MOBILE_CARRIER)) {
            // A stored carrier of "" still counts as persisted; only a missing key yields null.
            MobileCarrierData(
                carrier = store.getString(KEY_MOBILE_CARRIER).orEmpty(),
                mccmnc = store.getString(KEY_MCCMNC).orEmpty(),
            )
        } else null

    /**
     * Synchronous resolve-and-persist. Reads
     * `TelephonyManager.getNetworkOperatorName` (carrier) and
     * `TelephonyManager.getSimOperator` (MCC/MNC). Missing values
     * are stored as empty strings. The first result is cached and
     * returned by later calls.
     *
     * @return the resolved data (may have empty strings on failure).
     */
    fun resolveAndPersist(): MobileCarrierData {
        synchronized(lock) {
            // Fast path, checked under the lock so the TelephonyManager read and both writes
            // happen at most once per instance.
            resolved?.let { return it }

            // A failed lookup is logged and treated as an absent TelephonyManager, so both fields
            // fall back to empty strings.
            val telephonyManager: TelephonyManager? = try {
                ContextCompat.getSystemService(context, TelephonyManager::class.java)
            } catch (e: Exception) {
                logger.w("Failed to get TelephonyManager", e)
                null
            }

            val carrierName = telephonyManager?.networkOperatorName.orEmpty()

            // For example "310260" becomes "310-260" and "23415" becomes "234-15"; anything
            // shorter than 5 characters is stored as "".
            val simOperator = telephonyManager?.simOperator
            // simOperator is the MCC (first 3 digits) followed by the MNC;
            // emit them separated by a hyphen.
            val mccmnc: String =
                if (simOperator.isNullOrEmpty() || simOperator.length < 5) {
                    ""
                } else {
                    "${simOperator.substring(0, 3)}-${simOperator.substring(3)}"
                }

            // Persist + cache atomically.
            store.putString(KEY_MOBILE_CARRIER, carrierName)
            // The carrier key is written first, but persistedOrNull tests only that key, so a
            // reader between the two writes can see a carrier with an empty MCC/MNC.
            store.putString(KEY_MCCMNC, mccmnc)

            val data = MobileCarrierData(carrierName, mccmnc)
            // Set only after both writes, so a cached value always matches what was persisted.
            resolved = data
            return data
        }
    }

    /** Kick off background resolution. Idempotent. */
    fun warmUp() {
        // Repeat calls each launch a coroutine, but after the first resolve they return the cached
        // value without touching the store.
        scope.launch { resolveAndPersist() }
    }

    companion object {
        private const val KEY_MOBILE_CARRIER = "mobile_carrier"
        private const val KEY_MCCMNC = "mccmnc"

        /**
         * One provider per process, so the in-memory cache is shared by all callers.
         */
        private val singleton = ContextSingleton { ctx -> MobileCarrierProvider(ctx) }

        fun instance(context: Context): MobileCarrierProvider = singleton.get(context)
    }
}
