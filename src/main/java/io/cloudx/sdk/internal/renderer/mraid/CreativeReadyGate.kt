package io.cloudx.sdk.internal.renderer.mraid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks the MRAID creativeReady two-part readiness gate.
 *
 * creativeReady may be dispatched once the renderer is prepared and the initial position has been
 * sent, and only once until [reset].
 */
internal class CreativeReadyGate {
    private val _creativeReadySent = MutableStateFlow(false)
    /**
     * Read-only view of the sent flag for observers; only this gate writes it.
     */
    val creativeReadySent = _creativeReadySent.asStateFlow()

    private var rendererPrepared = false

    /**
     * Whether creativeReady should be dispatched now.
     *
     * Firing requires all conditions together:
     * - renderer is prepared ([markRendererPrepared]),
     * - initial container position has been sent by [hasSentInitialPosition],
     * - creativeReady has not been marked sent ([markCreativeReadySent]) since the last [reset].
     */
    fun canFire(hasSentInitialPosition: Boolean): Boolean =
        rendererPrepared && hasSentInitialPosition && !_creativeReadySent.value

    fun markCreativeReadySent() {
        _creativeReadySent.value = true
    }

    fun markRendererPrepared() {
        rendererPrepared = true
    }

    /**
     * Clears both parts, so a new load must prepare again and may fire creativeReady once more.
     */
    fun reset() {
        rendererPrepared = false
        _creativeReadySent.value = false
    }
}
