package io.cloudx.sdk.internal.renderer

import android.net.Uri

/** Reduces a URL to its scheme and host for logging. */
internal fun String.toLogUrlSummary(): String {
    // A failed parse or a missing part still yields a summary, e.g. a bare "abc" gives
    // scheme=unknown, host=none; path and query are never logged.
    val value = runCatching { Uri.parse(this) }.getOrNull()
    val scheme = value?.scheme?.takeIf { it.isNotBlank() } ?: "unknown"
    val host = value?.host?.takeIf { it.isNotBlank() } ?: "none"
    return "scheme=$scheme, host=$host"
}
