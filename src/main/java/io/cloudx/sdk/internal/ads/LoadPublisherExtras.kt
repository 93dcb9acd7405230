package io.cloudx.sdk.internal.ads

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine context element carrying publisher extras for a load.
 */
internal class LoadPublisherExtras(
    val extras: Map<String, Any?>,
) : AbstractCoroutineContextElement(Key) {
    /**
     * The key lets a load read its extras from the coroutine context.
     */
    companion object Key : CoroutineContext.Key<LoadPublisherExtras>
}
