@file:JvmName("BaseWebViewKt")

package io.cloudx.sdk.internal.renderer

import android.webkit.WebView

/**
 * One base URL for every renderer load: an `https://appassets.androidplatform.net` origin
 * rather than a `file://` base.
 */
const val DEFAULT_BASE_URL = "https://appassets.androidplatform.net"

/** Loads [data] as UTF-8 HTML with [DEFAULT_BASE_URL] as its base URL. */
fun WebView.loadDataWithDefaultBaseUrl(data: String) =
    loadDataWithBaseURL(DEFAULT_BASE_URL, data, "text/html", "utf-8", null)

/**
 * Wraps bare ad markup into a full HTML document; leaves markup that already IS a document
 * (`<!doctype html>`/`<html`) untouched.
 */
fun wrapMarkupAsHtmlDocument(markup: String): String {
    // Leading whitespace can precede `<!doctype`/`<html`; only when neither is present do we wrap.
    val head = markup.trim().take(HTML_DOCUMENT_PREFIX_MAX_LENGTH).lowercase()
    // Only the first 16 characters of the trimmed, lowercased markup are checked, e.g. "  <HTML
    // lang=en>" counts as a document and is returned with its whitespace intact.
    if (head.startsWith("<!doctype") || head.startsWith("<html")) return markup
    // `overflow:hidden` (not `auto`): markup wider than the container is clipped instead of
    // showing a scrollbar.
    return """
        <!doctype html>
        <html>
        <head>
            <meta name="viewport" content="width=device-width">
            <style>html,body{margin:0;padding:0;width:100%;height:100%;background:transparent;overflow:hidden !important;}</style>
        </head>
        <body>$markup</body>
        </html>
    """.trimIndent()
}

/**
 * Long enough to hold "<!doctype" (9) and "<html" (5) with room for any following characters.
 */
private const val HTML_DOCUMENT_PREFIX_MAX_LENGTH = 16
