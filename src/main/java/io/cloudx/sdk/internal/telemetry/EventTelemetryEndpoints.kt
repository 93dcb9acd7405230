/*
 * Gathers the per-event telemetry endpoint URLs from a Config into one immutable value, with one
 * nullable field per event kind. Instances are built by create, which copies each Config URL into
 * its matching field.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.config.Config

/**
 * Every field is nullable, so a null URL in Config passes through unchanged, and callers must
 * handle a missing endpoint for each event separately.
 */
internal data class EventTelemetryEndpoints(
    val init: String?,
    val bidReq: String?,
    val loadSuccess: String?,
    val loss: String?,
    val orchestrationStart: String?,
    val mediatorAttempt: String?,
    val orchestratorSelection: String?,
    val impression: String?,
    val click: String?,
    val reward: String?,
    val error: String?,
    val adRevenue: String?,
    val gamAuctionResult: String?,
) {
    companion object {
        /**
         * Fields map one to one by name, for example sdkClickEndpointUrl becomes click. The
         * constructor has no defaults, so adding an event means adding a field and a matching
         * argument here.
         */
        fun create(config: Config): EventTelemetryEndpoints = EventTelemetryEndpoints(
            init = config.sdkInitEndpointUrl,
            bidReq = config.sdkBidReqEndpointUrl,
            loadSuccess = config.sdkLoadSuccessEndpointUrl,
            loss = config.sdkLossEndpointUrl,
            orchestrationStart = config.sdkOrchestrationStartEndpointUrl,
            mediatorAttempt = config.sdkMediatorAttemptEndpointUrl,
            orchestratorSelection = config.sdkOrchestratorSelectionEndpointUrl,
            impression = config.sdkImpressionEndpointUrl,
            click = config.sdkClickEndpointUrl,
            reward = config.sdkRewardEndpointUrl,
            error = config.sdkErrorEndpointUrl,
            adRevenue = config.sdkAdRevenueEndpointUrl,
            gamAuctionResult = config.sdkGamAuctionResultEndpointUrl,
        )
    }
}
