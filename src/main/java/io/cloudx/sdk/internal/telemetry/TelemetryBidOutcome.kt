package io.cloudx.sdk.internal.telemetry

/**
 * Per-bid outcome, tied to the auction it belongs to via [auctionPayload].
 */
data class TelemetryBidOutcome(
    val bidPayload: String,
    val outcome: Outcome,
    /**
     * Payload of the auction this bid belongs to. Empty string when no auction payload is known.
     */
    val auctionPayload: String = "",
) {
    /**
     * The wire string, not the enum name, is what goes over the wire, so renaming a constant is
     * harmless but changing a wire value changes output.
     */
    enum class Outcome(val wire: String) {
        SERVED("served"),
        LOADED_NOT_SHOWN("loadedNotShown"),
        FAILED_LOAD("failedLoad"),
        FAILED_RENDER("failedRender"),
    }
}
