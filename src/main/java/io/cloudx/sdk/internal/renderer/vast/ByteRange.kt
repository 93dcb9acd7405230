package io.cloudx.sdk.internal.renderer.vast

/** Outcome of parsing an HTTP `Range` header against a file of known length. */
internal sealed interface ByteRange {
    /** No usable range: the whole entity is served. */
    data object NotRanged : ByteRange

    /** Inclusive byte bounds inside the file. */
    data class Slice(val first: Long, val last: Long) : ByteRange

    /** A range that selects no byte of the file (HTTP 416). */
    data object Unsatisfiable : ByteRange
}
