/*
 * Forwards app lifecycle events from a flow to the manager, calling onAppStopped on ON_STOP and
 * onAppStarted on ON_START; it keeps no state of its own.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.FlowCollector

internal class AppLifecycleCollector(
    private val manager: FullscreenAdManager<*, *>,
) : FlowCollector<Lifecycle.Event> {
    override suspend fun emit(value: Lifecycle.Event) {
        val m = manager
        when (value) {
            Lifecycle.Event.ON_STOP -> m.onAppStopped()
            Lifecycle.Event.ON_START -> m.onAppStarted()
            // We only react to ON_STOP / ON_START.
            else -> Unit
        }
    }
}
