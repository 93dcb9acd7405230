package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogLevel

/**
 * Log handler that writes [CXLogger] entries to logcat via [android.util.Log],
 * using the matching per-level call.
 *
 * @property minLevel minimum severity to emit to logcat; entries below it are dropped.
 *   Defaults to `NONE`.
 */
internal object LogcatHandler : CXLogHandler {
    /**
     * Volatile so a level set on one thread is seen by log calls on other threads without locking.
     */
    @Volatile
    var minLevel: CloudXLogLevel = CloudXLogLevel.NONE

    override fun log(entry: CXLogger.LogEntry) {
        // With the default NONE as the threshold, every entry whose priority is below NONE's is
        // dropped, so nothing reaches logcat until minLevel is lowered.
        if (entry.level.priority < minLevel.priority) return

        when (entry.level) {
            CloudXLogLevel.VERBOSE -> Log.v(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.DEBUG -> Log.d(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.INFO -> Log.i(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.WARN -> Log.w(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.ERROR -> Log.e(entry.tag, entry.message, entry.throwable)
            // NONE is a threshold value, not a severity, so an entry tagged NONE is never written.
            CloudXLogLevel.NONE -> Unit
        }
    }
}
