/*
 * A coroutine context element that carries a mediation debugger bidder, possibly null, through a
 * load; code retrieves it with coroutineContext[Key].
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.config.Config
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

internal class LoadMediationDebuggerPick(val bidder: Config.MediationDebuggerBidder?) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<LoadMediationDebuggerPick>
}
