/*
 * Removes each held document-start script handler, attempting all of them even when some throw.
 */
package io.cloudx.sdk.internal.renderer.mraid

import androidx.webkit.ScriptHandler

/**
 * Active registration handles returned by dynamic document-start script injection.
 */
internal class DocumentStartScriptRegistration(
    private val handlers: List<ScriptHandler>
) {
    fun remove() {
        var removeError: Exception? = null
        handlers.forEach { handler ->
            try {
                handler.remove()
            } catch (error: Exception) {
                // Only the first failure is kept, and it is rethrown after every handler has been
                // tried.
                if (removeError == null) {
                    removeError = error
                }
            }
        }
        removeError?.let { throw it }
    }
}
