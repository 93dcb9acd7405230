/*
 * Reports ON_START as a foreground trigger, except while a callback runs inside registering, which
 * suppresses events replayed during observer registration.
 */
package io.cloudx.sdk.internal.initialization

import androidx.lifecycle.Lifecycle

internal class ForegroundFilter {
    private var replaying = false

    fun isTrigger(event: Lifecycle.Event): Boolean =
        event == Lifecycle.Event.ON_START && !replaying

    fun registering(register: () -> Unit) {
        replaying = true
        try {
            register()
        } finally {
            replaying = false
        }
    }
}
