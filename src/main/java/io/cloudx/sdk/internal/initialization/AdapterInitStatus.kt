package io.cloudx.sdk.internal.initialization

/**
 * Stages of initialization progression for an adapter.
 */
internal enum class AdapterInitStatus {
    /** Initialization has not started yet. */
    NotStarted,

    /** Initialization is in progress. */
    Initializing,

    /** Initialization completed successfully and the adapter is ready. */
    Ready,

    /** Initialization failed. */
    Failed
}
