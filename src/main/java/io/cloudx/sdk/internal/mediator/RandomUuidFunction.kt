/*
 * Wraps randomUUID as a no-argument function object that returns a String.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.util.randomUUID

internal object RandomUuidFunction : Function0<String> {
    override operator fun invoke(): String = randomUUID()
}
