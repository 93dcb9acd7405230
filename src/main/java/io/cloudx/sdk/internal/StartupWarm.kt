package io.cloudx.sdk.internal

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts the device-signal warm-ups once per initialize, so the first requests find the device,
 * app and user-agent facts ready; a deinitialize lets the next initialize warm again.
 */
internal object StartupWarm {
    private val warmed = AtomicBoolean(false)

    fun onInitialize(appContext: Context) {
        // compareAndSet lets exactly one of several racing initialize calls run the warm-ups.
        if (!warmed.compareAndSet(false, true)) return
        CXDeviceSignalWarmUp.warmImmediate(appContext)
        CXDeviceSignalWarmUp.resolveUserAgent(appContext)
        CXDeviceSignalWarmUp.warmForeground(appContext)
    }

    fun onDeinitialize() {
        // Resets so the next initialize warms again.
        warmed.set(false)
    }
}
