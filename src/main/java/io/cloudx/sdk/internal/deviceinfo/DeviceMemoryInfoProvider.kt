package io.cloudx.sdk.internal.deviceinfo

import android.app.ActivityManager
import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil

/**
 * Provides device memory metadata from ActivityManager:
 * - **memoryClassMb**: Memory class available to the app in megabytes
 * - **isLowRamDevice**: Whether the device is configured as low-RAM
 * - **totalMemGb**: Physical memory in GiB rounded up to a memory tier, available after [warmUp]
 *
 * The memoryClassMb and isLowRamDevice fields are resolved lazily on first access.
 * The totalMemGb field is cached by [warmUp]; callers read it through [totalMemGbOrNull].
 */
internal class DeviceMemoryInfoProvider(
    /**
     * Supplies the ActivityManager; may return null when it is unavailable.
     */
    private val activityManagerProvider: () -> ActivityManager?
) {

    /** Total memory tier in GiB, cached by [warmUp]. */
    @Volatile
    private var warmedTotalMemGb: Int? = null

    /**
     * Resolved once; a failed lookup is cached as nulls and never retried.
     */
    private val snapshot: Snapshot by lazy {
        resolveSnapshot()
    }

    /** Resolved value from ActivityManager: memory available to this app in MB. */
    val memoryClassMb: Int?
        get() = snapshot.memoryClassMb

    /** Resolved value from ActivityManager: whether device is low-RAM configured. */
    val isLowRamDevice: Boolean?
        get() = snapshot.isLowRamDevice

    /** Returns the total memory tier cached by [warmUp], or null if it is not available. */
    fun totalMemGbOrNull(): Int? = warmedTotalMemGb

    /**
     * Reads physical memory via ActivityManager on calling thread and caches the result as totalMemGb.
     * Returns early once a value is cached.
     */
    fun warmUp() {
        // Only a successful tier is cached, so failed attempts are retried on every call.
        if (warmedTotalMemGb != null) return
        try {
            val am = activityManagerProvider()
            if (am != null) {
                val memInfo = ActivityManager.MemoryInfo()
                am.getMemoryInfo(memInfo)
                // Example: a totalMem of 8053063680 bytes is exactly 7.5 GiB, which rounds up to
                // tier 8.
                val tier = roundTotalMemToTier(memInfo.totalMem)
                if (tier != null) {
                    warmedTotalMemGb = tier
                } else if (warmUpFailedLogged.compareAndSet(false, true)) {
                    logger.w("Failed to resolve totalMem tier: invalid totalMem ${memInfo.totalMem}")
                }
            } else if (warmUpFailedLogged.compareAndSet(false, true)) {
                logger.w("ActivityManager unavailable during warmUp")
            }
        } catch (e: Exception) {
            if (warmUpFailedLogged.compareAndSet(false, true)) {
                logger.w("Failed to resolve totalMem during warmUp", e)
            }
        }
    }

    /**
     * Shared by all three failure branches in warmUp, so only the first failure of any kind is
     * logged.
     */
    private val warmUpFailedLogged = AtomicBoolean(false)

    /**
     * Never throws; any failure becomes a null field, so memoryClassMb and isLowRamDevice can each
     * be null independently.
     */
    private fun resolveSnapshot(): Snapshot {
        val am = try {
            activityManagerProvider()
        } catch (error: Exception) {
            logger.w("Failed to obtain ActivityManager", error)
            return Snapshot(
                memoryClassMb = null,
                isLowRamDevice = null,
            )
        } ?: run {
            logger.w("ActivityManager unavailable")
            return Snapshot(
                memoryClassMb = null,
                isLowRamDevice = null,
            )
        }

        // Each property is read in its own try, so a failure reading one still keeps the other
        // value.
        val memoryClassMb = try {
            am.memoryClass
        } catch (error: Exception) {
            logger.w("Failed to read memoryClass", error)
            null
        }

        val isLowRamDevice = try {
            am.isLowRamDevice
        } catch (error: Exception) {
            logger.w("Failed to read isLowRamDevice", error)
            null
        }

        return Snapshot(
            memoryClassMb = memoryClassMb,
            isLowRamDevice = isLowRamDevice,
        )
    }

    private class Snapshot(
        val memoryClassMb: Int?,
        val isLowRamDevice: Boolean?,
    )

    companion object {
        private val logger = CXLogger.forComponent("DeviceMemoryInfoProvider")
        /**
         * Must stay ascending, because the first tier not below the value is picked.
         */
        private val MEMORY_TIERS = intArrayOf(1, 2, 3, 4, 6, 8, 12, 16)
        private const val GIB_BYTES = 1L shl 30
        private val singleton = ContextSingleton {
            DeviceMemoryInfoProvider(
                activityManagerProvider = {
                    it.getSystemService(ActivityManager::class.java)
                }
            )
        }

        fun instance(context: Context): DeviceMemoryInfoProvider = singleton.get(context)

        /**
         * Converts total physical memory in bytes to the smallest memory tier in GiB that is not below it.
         * E.g., 7.5 GiB → 8, 15.5 GiB → 16. Capped at 16; returns null for non-positive input.
         */
        internal fun roundTotalMemToTier(totalMemBytes: Long): Int? {
            if (totalMemBytes <= 0L) return null
            // Rounds up to whole GiB: 15.5 GiB gives 16, and exactly 4 GiB stays 4.
            val gb = ceil(totalMemBytes.toDouble() / GIB_BYTES).toLong()
            // Values above the top tier are capped, so 24 GiB reports 16 and first never runs
            // without a match.
            if (gb > MEMORY_TIERS.last()) return MEMORY_TIERS.last()
            return MEMORY_TIERS.first { it >= gb }
        }
    }
}
