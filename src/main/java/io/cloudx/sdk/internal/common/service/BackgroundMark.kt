package io.cloudx.sdk.internal.common.service

/**
 * Snapshot of the app's background state; the meaning of stops and known is not fixed here.
 */
internal data class BackgroundMark(
    /** True when the app is currently backgrounded. */
    val backgrounded: Boolean,

    val stops: Long,

    val known: Boolean,
)
