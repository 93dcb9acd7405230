/*
 * Routes an initialization request. A caller that claimed initialization performs it while holding
 * the SDK's init mutex, and any other caller waits for or restarts the initialization in progress.
 */
package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import kotlinx.coroutines.sync.withLock

internal suspend fun initializeWithMutex(
    claimedInit: Boolean,
    sdk: CXSdk,
    context: Context,
    configuration: CloudXInitializationConfiguration,
    listener: CloudXInitializationListener,
) {
    // Both paths pass the application context, not the context as given.
    if (!claimedInit) {
        sdk.awaitOrRestartInitialization(context.applicationContext, configuration, listener)
        return
    }
    // Initialization runs while holding the SDK's init mutex.
    sdk.initMutex.withLock {
        sdk.performInitialization(context.applicationContext, configuration, listener)
    }
}
