package io.cloudx.sdk.internal.tracker.crash

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker

/**
 * Central crash reporting service that handles SDK crash detection and reporting.
 * 
 * This service:
 * - Registers uncaught exception handler to catch SDK crashes
 * - Detects if a crash originated from one of our SDK packages
 * - Reports crashes to CrashTelemetryTracker
 * - Sends pending cached crashes
 */
internal class CrashReportingService(
    private val crashTelemetryTracker: CrashTelemetryTracker
) {
    companion object {
        // Cache crash package prefixes to avoid recalculating on every crash
        // Lazy initialization ensures this is calculated once on first access
        private val crashPackagePrefixes: List<String> by lazy {
            // The SDK's own package plus each network's adapter package; networks without an
            // adapter package add no prefix.
            listOf("io.cloudx.sdk.") + AdNetwork.entries.mapNotNull { it.toAdapterPackagePrefix() }
        }
    }
    
    /**
     * Check if crash is related to SDK by examining stack trace.
     * Uses cached package prefixes.
     */
    private fun isSdkRelatedCrash(throwable: Throwable): Boolean {
        val stackTrace = throwable.stackTrace
        // Only the stack elements captured on this throwable are checked; a cause's stack trace is
        // not, so a crash wrapped by app code and rethrown counts only if an SDK frame is on the
        // outer trace.
        return stackTrace.any { stackElement ->
            val className = stackElement.className
            crashPackagePrefixes.any { prefix ->
                className.startsWith(prefix)
            }
        }
    }
    
    /**
     * Report crash to telemetry tracker.
     * 
     * @param throwable The crash exception
     */
    private fun reportCrash(throwable: Throwable) {
        if (!isSdkRelatedCrash(throwable)) {
            return // Not our SDK crash, ignore
        }
        
        // A null message is replaced so the cached record always has text.
        val message = throwable.message ?: "Unknown error"
        val stackTrace = throwable.stackTraceToString()
        // Runs inside the uncaught exception handler; any failure while caching is swallowed so
        // the original handler still gets the crash.
        runCatching { crashTelemetryTracker.cacheCrash(message, stackTrace) }
    }
    
    /**
     * Register uncaught exception handler.
     */
    fun registerSdkCrashHandler() {
        val reportCrashAction: (Thread, Throwable) -> Unit = { _, throwable ->
            reportCrash(throwable)
        }
        
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        
        // Check if our handler is already registered (avoid duplicate registration)
        if (defaultHandler is SdkCrashHandler) {
            // Update existing handler's reportCrash action
            defaultHandler.reportCrash = reportCrashAction
        } else {
            // Register new handler
            Thread.setDefaultUncaughtExceptionHandler(
                SdkCrashHandler(defaultHandler, reportCrash = reportCrashAction)
            )
        }
    }
    
    /**
     * Send pending crash, ignoring any failure.
     */
    fun sendPendingCrash() {
        // Failures are ignored so sending leftover crashes never breaks the caller.
        runCatching { crashTelemetryTracker.sendPendingCrash() }
    }
}
