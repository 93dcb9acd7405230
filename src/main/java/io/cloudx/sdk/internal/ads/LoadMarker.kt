package io.cloudx.sdk.internal.ads

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context marker for internally triggered reloads, carrying the reason and attempt number.
 */
internal data class LoadMarker(
    val reason: String,
    val attempt: Int,
) : AbstractCoroutineContextElement(Key) {
    /**
     * The key doubles as the namespace for reason values used when a reload is triggered
     * internally.
     */
    companion object Key : CoroutineContext.Key<LoadMarker> {
        const val EXPIRED_RELOAD = "expired_reload"
        const val SHOW_RECOVERY = "show_recovery"
    }
}
