/*
 * Wraps the privacy forwarder's stopListening call as a no-argument function.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.privacy.PrivacyForwarder

internal class PrivacyStopListening(private val forwarder: PrivacyForwarder) : () -> Unit {
    override fun invoke() { forwarder.stopListening() }
}
