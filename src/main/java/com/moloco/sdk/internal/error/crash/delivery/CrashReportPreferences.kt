package com.moloco.sdk.internal.error.crash.delivery

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores the last-known crash report delivery flag in SharedPreferences. Read by
 * [CrashReportUploadWorker] to decide whether to deliver.
 */
internal object CrashReportPreferences {
    /**
     * Changing the file or key name makes the stored flag read back as null, which defers
     * delivery.
     */
    private const val CrashReportPreferencesFileName = "moloco_crash_reporting"
    private const val WmDeliveryEnabled = "wm_delivery_enabled"

    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(CrashReportPreferencesFileName, Context.MODE_PRIVATE)

    /**
     * Records whether crash report delivery is allowed. Write failures are ignored.
     */
    fun setDeliveryEnabled(
        context: Context,
        enabled: Boolean,
    ) {
        // apply() writes asynchronously; a read right after may not see a failed write.
        runCatching {
            getPreferences(context)
                .edit()
                .putBoolean(WmDeliveryEnabled, enabled)
                .apply()
        }
    }

    /** Returns null when the flag was never written or cannot be read. */
    fun isDeliveryEnabled(context: Context): Boolean? = runCatching {
        val prefs = getPreferences(context)
        // contains() separates "never written" (null) from an explicit false.
        if (prefs.contains(WmDeliveryEnabled)) prefs.getBoolean(WmDeliveryEnabled, false) else null
    }.getOrNull()
}
