/*
 * Identifies one attempt by auction id, an optional orchestration id and an optional config
 * payload, and is built from a telemetry auction context.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext

internal data class OrchestratorAttemptIdentity(
    val auctionId: String,
    val orchestrationId: String?,
    val configPayload: String? = null,
) {
    companion object {
        fun from(auction: TelemetryAuctionContext): OrchestratorAttemptIdentity {
            return OrchestratorAttemptIdentity(
                auctionId = auction.auctionId,
                orchestrationId = auction.orchestrationId.takeIf { it?.isNotBlank() == true },
                configPayload = auction.configPayload,
            )
        }
    }
}
