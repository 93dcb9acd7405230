/*
 * Keeps the ANR watermark as a long in a private SharedPreferences file, returning 0 when unset.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.content.Context
import android.content.SharedPreferences

/**
 * [WatermarkStore] backed by SharedPreferences. The watermark only ever moves forward.
 */
internal class SharedPrefsWatermarkStore(private val context: Context) : WatermarkStore {

    override fun getWatermark(): Long = prefs().getLong(KEY_WATERMARK, 0L)

    override fun setWatermark(value: Long) {
        val current = getWatermark()
        // Smaller or equal values are ignored, so the stored watermark never moves backward; apply
        // writes asynchronously.
        if (value > current) {
            prefs().edit().putLong(KEY_WATERMARK, value).apply()
        }
    }

    private fun prefs(): SharedPreferences = context.getSharedPreferences(
        PREFS_FILE_NAME,
        Context.MODE_PRIVATE,
    )

    private companion object {
        const val KEY_WATERMARK = "anr_watermark_ms"
        const val PREFS_FILE_NAME = "moloco_crash_reporting"
    }
}
