package io.cloudx.sdk.internal.ads

import kotlinx.coroutines.flow.StateFlow

/**
 * Passive observation of last error event. No side effects/behaviors.
 */
internal interface LastErrorEvent {
    /**
     * This interface only exposes the value.
     */
    val lastErrorEvent: StateFlow<io.cloudx.sdk.CloudXError?>
}
