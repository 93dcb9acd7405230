package io.cloudx.sdk.internal.tracker.crash

/**
 * Uncaught exception handler that reports the crash and then delegates
 * to the previously installed handler.
 */
internal class SdkCrashHandler(
    private val originalHandler: Thread.UncaughtExceptionHandler?,
    @Volatile
    var reportCrash: (Thread, Throwable) -> Unit
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Reporting runs first because the original handler usually ends the process. reportCrash
        // is volatile so a swap from registerSdkCrashHandler is seen on the crashing thread.
        reportCrash(
            thread,
            throwable,
        )

        // Call original handler
        originalHandler?.uncaughtException(thread, throwable)
    }
}
