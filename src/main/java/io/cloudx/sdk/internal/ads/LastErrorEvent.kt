package io.cloudx.sdk.internal.ads

import m7.O_2

/**
 * Passive observation of last error event. No side effects/behaviors.
 */
internal interface LastErrorEvent {
    /**
     * O_2 is used as it stands; this interface only exposes the value.
     */
    val lastErrorEvent: O_2
}
