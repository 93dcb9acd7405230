@file:JvmName("VastMediaRequestHandlerKt")

package io.cloudx.sdk.internal.renderer.vast

/**
 * Parses a single-range `Range: bytes=...` header against a total length. Pure function.
 *
 * Supported forms: `start-end`, open-ended `start-`, and suffix `-<length>` (a file's tail).
 * Anything invalid (a reverse range, malformed bounds, multi-ranges) is treated as if the header
 * weren't there at all — serve the whole entity with 200 — rather than failing the request.
 */
internal fun parseByteRange(header: String?, totalBytes: Long): ByteRange {
    // A zero-length file has no satisfiable range, so it is never ranged.
    if (header == null || totalBytes <= 0) return ByteRange.NotRanged
    val value = header.trim()
    if (!value.startsWith("bytes=", ignoreCase = true)) return ByteRange.NotRanged
    val spec = value.substring("bytes=".length)
    if ("," in spec) return ByteRange.NotRanged // multi-range — not supported
    // With limit 2, "1-2-3" splits into "1" and "2-3". The second part fails toLongOrNull and
    // falls back to NotRanged.
    val dash = spec.split('-', limit = 2)
    if (dash.size != 2) return ByteRange.NotRanged

    val startStr = dash[0].trim()
    val endStr = dash[1].trim()
    return if (startStr.isEmpty()) {
        // Suffix range: the final `-n` bytes.
        val suffixLength = endStr.toLongOrNull() ?: return ByteRange.NotRanged
        if (suffixLength < 0) return ByteRange.NotRanged
        // A suffix of zero selects no bytes, so it is unsatisfiable rather than ignored.
        if (suffixLength == 0L) return ByteRange.Unsatisfiable
        // With 1000 total bytes, "-200" gives 800-999. A suffix longer than the file clamps to
        // 0-999.
        ByteRange.Slice(first = maxOf(0L, totalBytes - suffixLength), last = totalBytes - 1)
    } else {
        val start = startStr.toLongOrNull() ?: return ByteRange.NotRanged
        if (start < 0) return ByteRange.NotRanged
        // The first byte must lie inside the file. For example, a start of 1000 on a 1000-byte
        // file gives 416.
        if (start >= totalBytes) return ByteRange.Unsatisfiable
        val last = if (endStr.isEmpty()) totalBytes - 1 else {
            val end = endStr.toLongOrNull() ?: return ByteRange.NotRanged
            if (end < start) return ByteRange.NotRanged // reverse range — invalid, serve the whole entity
            minOf(end, totalBytes - 1) // clamp an end past EOF
        }
        ByteRange.Slice(start, last)
    }
}
