/*
 * Persists realized CPMs per ad unit in an app-private SharedPreferences file as two string
 * entries per ad unit. store writes both entries in one edit. get reads them back, treating a
 * blank id or a CPM that is not positive and finite as absent. entries lists every key, skips the
 * precision keys and rebuilds each price through get. Read failures are logged and treated as
 * absent.
 */
package io.cloudx.sdk.internal.realizedprice

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger

/**
 * [RealizedPriceStore] backed by [SharedPreferences]: the realized CPM is stored under the ad unit
 * id and its precision token under the ad unit id plus [PRECISION_SUFFIX].
 */
internal class SharedPrefsRealizedPriceStore(
    private val prefs: SharedPreferences,
) : RealizedPriceStore {
    private val logger = CXLogger.forComponent("RealizedPriceStore")

    private fun precisionKey(adUnitId: String) = adUnitId + PRECISION_SUFFIX

    override fun entries(): Map<String, RealizedPrice> {
        val all = try {
            prefs.all
        } catch (e: Exception) {
            logger.w("Failed to enumerate realized prices", e)
            return emptyMap()
        }
        // Each ad unit appears once; keys whose CPM no longer parses, such as a stored "abc",
        // yield no entry.
        return all.keys
            .filter { !it.endsWith(PRECISION_SUFFIX) }
            .mapNotNull { adId -> get(adId)?.let { adId to it } }
            .toMap()
    }

    override fun get(adUnitId: String): RealizedPrice? {
        if (adUnitId.isBlank()) return null
        // The CPM round-trips through Double.toString, so 2.5 is stored as "2.5" and read back as
        // 2.5.
        val cpm = readString(adUnitId)?.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?: return null
        val precision = readString(precisionKey(adUnitId))?.takeIf { it.isNotBlank() } ?: UNDEFINED
        return RealizedPrice(cpm, precision)
    }

    /** A corrupt or unreadable persisted value reads as absent rather than throwing into the caller. */
    private fun readString(key: String): String? = try {
        prefs.getString(key, null)
    } catch (e: Exception) {
        logger.w("Ignoring unreadable realized-price entry for $key", e)
        null
    }

    override fun store(adUnitId: String, cpm: Double, precision: String?) {
        // Rejects the same values get would reject, so anything written reads back.
        if (adUnitId.isBlank() || !cpm.isFinite() || cpm <= 0.0) return
        // Both keys go in one editor, so they are applied together; apply updates memory at once
        // and writes to disk later.
        prefs.edit()
            .putString(adUnitId, cpm.toString())
            .putString(precisionKey(adUnitId), precision?.takeIf { it.isNotBlank() } ?: UNDEFINED)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "cloudx_gw_realized"
        private const val PRECISION_SUFFIX = ".precision"
        private const val UNDEFINED = "undefined"

        /**
         * applicationContext means any Context passed in opens the same app-wide file.
         */
        fun from(context: Context): SharedPrefsRealizedPriceStore =
            SharedPrefsRealizedPriceStore(
                context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE),
            )
    }
}
