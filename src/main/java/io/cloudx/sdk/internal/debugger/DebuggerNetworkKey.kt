package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.toBidRequestString

/**
 * Key identifying this network in the debugger's bookkeeping. Known networks use their
 * bid-request key; [AdNetwork.Unknown] is prefixed with `unknown:` so it cannot collide with one.
 */
internal fun AdNetwork.debuggerKey(): String =
    when (this) {
        is AdNetwork.Unknown -> "unknown:$name"
        else -> this.toBidRequestString()
    }
