package io.cloudx.sdk.internal.renderer.vast

import org.json.JSONObject

/**
 * Scripts that tell when an end-card document has loaded its assets. [prepare] tags the document
 * with a token and marks it ready on the window `load` event; [ready] and [fallback] are
 * evaluated in the WebView and answer `true` only for the document carrying that token.
 */
internal object EndCardAssetReadiness {

    /** Inserts the readiness marker right after `<head>`, or before the document when it has none. */
    fun prepare(html: String, token: String): String {
        val quoted = JSONObject.quote(token)
        val script = "<script>(function(){window.__cloudxEndCardToken=$quoted;" +
            "function done(){window.__cloudxEndCardReady=$quoted;}" +
            "if(document.readyState==='complete'){done();}else{window.addEventListener('load',done);}" +
            "})();</script>"
        val head = html.indexOf("<head>")
        return if (head >= 0) {
            html.substring(0, head + "<head>".length) + script + html.substring(head + "<head>".length)
        } else {
            script + html
        }
    }

    /** `true` once the document tagged with [token] fired `load`. */
    fun ready(token: String): String = "(window.__cloudxEndCardReady===${JSONObject.quote(token)})"

    /** A last check: the tagged document has at least finished parsing. */
    fun fallback(token: String): String =
        "(window.__cloudxEndCardToken===${JSONObject.quote(token)}&&document.readyState!=='loading')"
}
