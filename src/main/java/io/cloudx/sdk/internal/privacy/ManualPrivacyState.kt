/*
 * Holds app-set overrides for consent and do-not-sell; each setter write emits on changes and
 * invokes onChanged.
 */
package io.cloudx.sdk.internal.privacy

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object ManualPrivacyState {

    @Volatile
    var hasUserConsent: Boolean? = null
        set(value) {
            field = value
            notifyChanged()
        }

    @Volatile
    var isDoNotSell: Boolean? = null
        set(value) {
            field = value
            notifyChanged()
        }

    /**
     * With no replay and one slot that drops the oldest, tryEmit never fails and rapid writes
     * collapse into one signal.
     */
    private val _changes = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val changes: SharedFlow<Unit> = _changes.asSharedFlow()

    @Volatile
    var onChanged: (() -> Unit)? = null

    private fun notifyChanged() {
        _changes.tryEmit(Unit)
        onChanged?.invoke()
    }

    /**
     * Reset manual state to defaults (null).
     */
    fun clear() {
        // Unhooked first, so the resets below still emit on changes but skip the callback.
        onChanged = null
        hasUserConsent = null
        isDoNotSell = null
    }
}
