/*
 * Turns a Sentry DSN string into the envelope endpoint URL and the auth header value an uploader
 * sends. parse returns null for null or blank input, for text URI rejects, or when the key, host,
 * scheme or project id is missing.
 */
package com.moloco.sdk.internal.error.crash.data.network

import java.net.URI
import kotlin.text.trim

/**
 * Parsed components of a Sentry DSN: `<scheme>://<key>@<host>/<projectId>`.
 */
internal class SentryDsn private constructor(
    val endpointUrl: String,
    val authHeader: String
) {
    companion object {
        fun parse(s: String?): SentryDsn? {
            val trimmed = s?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return try {
                val url = URI(trimmed)
                val key = url.userInfo?.takeIf { it.isNotBlank() } ?: return null
                val host = url.host?.takeIf { it.isNotBlank() } ?: return null
                val scheme = url.scheme?.takeIf { it.isNotBlank() } ?: return null
                // The project id is the last path segment, so "/team/42/" yields "42".
                val projectId = url.path.trim('/').substringAfterLast('/').takeIf { it.isNotBlank() }
                    ?: return null
                // Append the port only when the DSN specifies one explicitly.
                val portSuffix = if (url.port != -1) ":${url.port}" else ""
                SentryDsn(
                    endpointUrl = "$scheme://$host$portSuffix/api/$projectId/envelope/",
                    authHeader = "Sentry sentry_key=$key, sentry_version=7"
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
