/*
 * Fetches the app's recorded process-exit records from the OS and turns each one into an ExitInfo
 * with reason, timestamp, importance, description and trace stream. Below API 30 (R), or on any
 * thrown error, it returns an empty list instead of failing.
 */
package com.moloco.sdk.internal.error.crash.anr

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Reads historical process-exit reasons from the OS (android.app.ActivityManager.getHistoricalProcessExitReasons).
 */
internal class ExitInfoReader(
    private val context: Context,
    private val sdkIntProvider: () -> Int = { Build.VERSION.SDK_INT },
) : AnrExitInfoSource {
    override fun getExitInfos(limit: Int): List<AnrExitInfoSource.ExitInfo> {
        if (sdkIntProvider() < Build.VERSION_CODES.R) {
            return emptyList()
        }

        return try {
            readExitInfos(limit)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun readExitInfos(limit: Int): List<AnrExitInfoSource.ExitInfo> {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList()

        // A null package and pid 0 match every process of the calling app. Limit caps the count,
        // newest first, with 0 meaning no cap. Records of every exit reason are mapped, not only
        // ANRs.
        return activityManager.getHistoricalProcessExitReasons(null, 0, limit)
            .map { exitInfo ->
                val traceStream = runCatching { exitInfo.traceInputStream }.getOrNull()

                AnrExitInfoSource.ExitInfo(
                    reason = exitInfo.reason,
                    timestamp = exitInfo.timestamp,
                    importance = exitInfo.importance,
                    description = exitInfo.description,
                    traceStream = traceStream,
                )
            }
    }
}
