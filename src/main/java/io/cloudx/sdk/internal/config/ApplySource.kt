/*
 * Where an applied config came from, with wire names.
 */
package io.cloudx.sdk.internal.config

internal enum class ApplySource(val wireName: String) {
    Init("init"),
    BackgroundRefresh("background_refresh"),
    AuctionEnvelope("auction_envelope"),
    Debugger("debugger"),
}
