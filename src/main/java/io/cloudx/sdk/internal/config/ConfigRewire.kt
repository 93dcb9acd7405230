package io.cloudx.sdk.internal.config

/**
 * Hook notified when a new [ConfigSnapshot] is applied.
 */
internal interface ConfigRewire {

    /**
     * Called for an applied [previous] → [current] transition.
     *
     * @param previous snapshot that was live before the apply.
     * @param current newly applied snapshot.
     */
    suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot)
}
