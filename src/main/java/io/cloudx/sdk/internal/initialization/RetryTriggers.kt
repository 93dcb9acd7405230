package io.cloudx.sdk.internal.initialization

/**
 * Reconnection signals that let retry logic call back before its backoff delay runs out.
 */
internal interface RetryTriggers {
    /**
     * Whether a timed retry is allowed right now. Defaults to `true`.
     */
    fun allowsTimedRetry(): Boolean = true

    /** Registers [onTrigger] to be called when a trigger fires. */
    fun start(onTrigger: () -> Unit)

    /** Unregisters any registered observers. */
    fun stop()
}
