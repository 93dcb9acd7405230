package io.cloudx.sdk.internal.renderer.mraid

import Q2.d_2

/**
 * Active registration handles returned by dynamic document-start script injection.
 */
internal class DocumentStartScriptRegistration(
    private val handlers: List<d_2>
) {
    fun remove() {
        // Every handler gets a remove attempt even if an earlier one throws; only the first
        // failure is rethrown afterwards.
        var removeError: Exception? = null
        handlers.forEach { handler ->
            try {
                handler.remove()
            } catch (error: Exception) {
                if (removeError == null) {
                    removeError = error
                }
            }
        }
        removeError?.let { throw it }
    }
}
