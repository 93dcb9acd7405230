/*
 * Declares a functional callback for raw auction response bodies, plus a no-op default.
 */
package io.cloudx.sdk.internal.bid

/**
 * Receives auction response bodies.
 */
internal fun interface AuctionConfigSignalSink {
    fun onAuctionResponse(body: String)

    companion object {
        val None: AuctionConfigSignalSink = AuctionConfigSignalSink { }
    }
}
