/*
 * Fills VAST macro tokens in a URL. substitute replaces the timestamp and cache-busting tokens
 * whenever they appear, and replaces the playhead, asset URI and error code only when
 * VastMacroValues sets them. It then deletes every leftover bracketed uppercase token. A value is
 * computed only if its token is present.
 */
package io.cloudx.sdk.internal.renderer.vast

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import kotlin.time.Duration

internal object VastMacros {

    private const val TIMESTAMP = "[TIMESTAMP]"
    private const val CACHEBUSTING = "[CACHEBUSTING]"
    private const val CONTENTPLAYHEAD = "[CONTENTPLAYHEAD]"
    private const val ASSETURI = "[ASSETURI]"
    private const val ERRORCODE = "[ERRORCODE]"
    /**
     * Matches tokens like [FOO_1]; lowercase or empty brackets are left alone.
     */
    private val MACRO_TOKEN_REGEX = Regex("""\[[A-Z][A-Z0-9_]*]""") // strip unsupported tokens

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Example: 3,723,456 ms gives 01:02:03.456; hours are not wrapped.
     */
    private fun formatPlayhead(playhead: Duration): String {
        val totalMs = playhead.inWholeMilliseconds
        val hours = totalMs / 1000 / 3600
        val minutes = (totalMs / 1000 / 60) % 60
        val seconds = (totalMs / 1000) % 60
        val millis = totalMs % 1000
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, millis)
    }

    private fun formatTimestamp(epochMs: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(epochMs))
    }

    private fun replace(str: String, token: String, value: () -> String): String =
        if (str.contains(token)) str.replace(token, value()) else str

    fun substitute(
        url: String,
        values: VastMacroValues,
        epochMs: Long = System.currentTimeMillis(),
        random: Random = Random.Default
    ): String {

        var s = replace(url, TIMESTAMP) { encode(formatTimestamp(epochMs)) }
        // Eight zero-padded digits, e.g. 42 gives 00000042.
        s = replace(s, CACHEBUSTING) { String.format(Locale.US, "%08d", random.nextInt(100_000_000)) }

        values.contentPlayhead?.let { s = replace(s, CONTENTPLAYHEAD) { encode(formatPlayhead(it)) } }
        values.assetUri?.let { s = replace(s, ASSETURI) { encode(it) } }
        // The error code goes in as a plain integer, not URL-encoded.
        values.errorCode?.let { s = replace(s, ERRORCODE) { it.toString() } }

        // Runs last so tokens with null values or no support are removed.
        return s.replace(MACRO_TOKEN_REGEX, "")
    }
}
