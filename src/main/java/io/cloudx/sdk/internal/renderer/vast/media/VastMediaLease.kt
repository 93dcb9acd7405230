package io.cloudx.sdk.internal.renderer.vast.media

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds a media [file] and runs [release] at most once when closed.
 */
internal class VastMediaLease(
    val file: File,
    private val release: () -> Unit,
) : AutoCloseable {
    /**
     * compareAndSet makes close idempotent and thread-safe, so concurrent or repeated closes run
     * release exactly once.
     */
    private val closed = AtomicBoolean(false)

    override fun close() {
        if (closed.compareAndSet(false, true)) release()
    }
}
