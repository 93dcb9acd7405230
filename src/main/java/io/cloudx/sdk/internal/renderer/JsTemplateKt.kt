/*
 * Fills {{key}} placeholders in JavaScript templates and escapes values for use inside
 * single-quoted string literals.
 */
package io.cloudx.sdk.internal.renderer

private const val PLACEHOLDER_START = "{{"
private const val PLACEHOLDER_END = "}}"

internal fun renderJsTemplate(template: String, placeholders: Map<String, String>): String {
    val out = StringBuilder(template.length)
    var cursor = 0
    while (cursor < template.length) {
        val placeholderStart = template.indexOf(PLACEHOLDER_START, cursor)
        if (placeholderStart == -1) {
            out.append(template, cursor, template.length)
            break
        }

        out.append(template, cursor, placeholderStart)
        val keyStart = placeholderStart + PLACEHOLDER_START.length
        val placeholderEnd = template.indexOf(PLACEHOLDER_END, keyStart)
        // A {{ with no later }} throws IllegalArgumentException, as does a key missing from
        // placeholders. Keys match verbatim, spaces included.
        require(placeholderEnd != -1) {
            "Unterminated JavaScript placeholder at index $placeholderStart"
        }

        val key = template.substring(keyStart, placeholderEnd)
        val value = requireNotNull(placeholders[key]) {
            "Unknown JavaScript placeholder at index $placeholderStart: $key"
        }
        out.append(value)
        // Substituted values are not rescanned, so braces inside a value stay literal. Example:
        // "a{{x}}b" with x="1" gives "a1b".
        cursor = placeholderEnd + PLACEHOLDER_END.length
    }
    return out.toString()
}

/**
 * Escapes backslash, single quote, CR, LF and the U+2028/U+2029 separators, and leaves double
 * quotes unchanged.
 */
internal fun String.toJavaScriptPlaceholderValue(): String = buildString(length) {
    for (character in this@toJavaScriptPlaceholderValue) {
        when (character) {
            '\\' -> append("\\\\")
            '\'' -> append("\\'")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\u2028' -> append("\\u2028")
            '\u2029' -> append("\\u2029")
            else -> append(character)
        }
    }
}
