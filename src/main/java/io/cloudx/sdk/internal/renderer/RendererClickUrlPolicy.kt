/*
 * Checks URL schemes against two allow lists before a URL is opened externally or loaded as an
 * image. Blank text, text with no valid scheme, and text with a scheme not on the list all return
 * null; otherwise the trimmed URL is returned.
 */
package io.cloudx.sdk.internal.renderer

import java.util.Locale

internal object RendererClickUrlPolicy {
    private val allowedExternalSchemes = setOf("http", "https", "market", "intent")
    private val allowedImageSchemes = setOf("http", "https")

    private fun extractScheme(value: String): String? {
        val separatorIndex = value.indexOf(':')
        // No colon (index -1) or a leading colon (index 0) means there is no scheme, so
        // "example.com/a" is rejected.
        if (separatorIndex <= 0) return null

        val scheme = value.substring(0, separatorIndex)
        if (!scheme.first().isLetter()) return null
        // Scheme characters follow URI syntax: letters, digits, '+', '-' and '.'. For example, "ht
        // tp" fails because of the space.
        if (
            scheme.any { char ->
                !char.isLetterOrDigit() && char != '+' && char != '-' && char != '.'
            }
        ) {
            return null
        }

        return scheme.lowercase()
    }

    fun isAllowedImageScheme(scheme: String?): Boolean = scheme?.lowercase(Locale.ROOT) in allowedImageSchemes

    fun isAllowedScheme(scheme: String?): Boolean = scheme?.lowercase(Locale.ROOT) in allowedExternalSchemes

    fun toExternalUrl(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return null

        val scheme = extractScheme(trimmed)
        return trimmed.takeIf {
            isAllowedScheme(scheme)
        }
    }

    fun toImageUrl(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isBlank()) return null

        val scheme = extractScheme(trimmed)
        return trimmed.takeIf {
            isAllowedImageScheme(scheme)
        }
    }
}
