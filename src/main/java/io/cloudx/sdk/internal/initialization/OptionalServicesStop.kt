/*
 * Wraps the optional services' stop call as a no-argument function.
 */
package io.cloudx.sdk.internal.initialization

internal class OptionalServicesStop(private val services: OptionalServices) : () -> Unit {
    override fun invoke() { services.stop() }
}
