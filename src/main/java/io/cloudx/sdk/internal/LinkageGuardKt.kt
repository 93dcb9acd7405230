@file:JvmName("LinkageGuardKt")

package io.cloudx.sdk.internal

import android.util.Log

/** Logcat tag used by [ignoringLinkageError]. */
internal const val WARM_UP_LOG_TAG = "CloudX"

/**
 * Runs a startup warm-up [block] and stays alive when it hits a [LinkageError].
 *
 * The [LinkageError] is written straight to `android.util.Log` as a warning and then swallowed;
 * a failure while logging is ignored as well. Any other [Throwable] propagates to the caller.
 */
internal inline fun ignoringLinkageError(block: () -> Unit) {
    // Only LinkageError is caught, such as a class or method missing at runtime; exceptions from
    // the block itself still reach the caller.
    try {
        block()
    } catch (linkageError: LinkageError) {
        logSkippedWarmUp(linkageError)
    }
}

/** Logs a skipped warm-up as a warning, ignoring any failure of the logging call itself. */
@PublishedApi
internal fun logSkippedWarmUp(linkageError: Throwable) {
    // runCatching keeps logging from turning a skipped warm-up into a crash, for example where
    // android.util.Log is unavailable.
    runCatching { Log.w(WARM_UP_LOG_TAG, "Skipped a startup warm-up", linkageError) }
}
