/*
 * A process-wide holder of the selected mediation debugger bidder; @Volatile makes each set
 * visible to current() on any thread.
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.config.Config

internal object MediationDebuggerBidderSelection {

    @Volatile
    private var bidder: Config.MediationDebuggerBidder? = null

    fun current(): Config.MediationDebuggerBidder? = bidder

    fun set(bidder: Config.MediationDebuggerBidder?) {
        this.bidder = bidder
    }
}
