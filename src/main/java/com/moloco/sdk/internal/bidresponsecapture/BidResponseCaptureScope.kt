package com.moloco.sdk.internal.bidresponsecapture

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.Schedulers
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * The capturer (see [BidResponseCapturer]) uses a [BidResponseCaptureScope] to launch the upload coroutines.
 *  The [BidResponseCaptureScope]'s context includes an exception handler that logs unhandled exceptions:
 *  It prevents the coroutine from crashing, and provides visibility into unexpected errors.
 *  This is a scope that lives for the lifetime of the app and doesn't get cancelled.
 */
internal object BidResponseCaptureScope {
    /**
     * runCatching keeps a failure inside the logger from escaping the handler itself.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        runCatching {
            MolocoLogger.error(
                "BidResponseCaptureScope",
                "Uncaught exception in bid response capture scope",
                throwable,
            )
        }
    }

    /**
     * SupervisorJob keeps one failed upload from cancelling sibling uploads or the scope; the IO
     * dispatcher keeps network work off the caller's thread.
     */
    val scope = CoroutineScope(
        SupervisorJob()
            + Schedulers.dispatchers().io
            + exceptionHandler,
    )
}
