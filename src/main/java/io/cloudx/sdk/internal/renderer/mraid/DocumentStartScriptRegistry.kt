/*
 * Keeps at most one document-start script registration and removes the old one before storing a
 * replacement.
 */
package io.cloudx.sdk.internal.renderer.mraid

/**
 * Owns the current document-start script registration.
 */
internal class DocumentStartScriptRegistry {
    private var registration: DocumentStartScriptRegistration? = null

    fun replace(newRegistration: DocumentStartScriptRegistration) {
        remove()
        registration = newRegistration
    }

    fun remove() {
        try {
            registration?.remove()
        } finally {
            registration = null
        }
    }
}
