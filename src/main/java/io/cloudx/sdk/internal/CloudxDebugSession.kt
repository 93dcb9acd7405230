package io.cloudx.sdk.internal

import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.privacy.PrivacyService

/**
 * Logs what a session started with, once init has succeeded, when the served config turns debug on
 * for this device (`deviceConfig.debug`): account, ad units, bidders, mediators, session and
 * consent state.
 */
internal object CloudxDebugSession {

    private val logger = CXLogger.forComponent("CloudxDebugSession")

    fun onSdkInitMetrics(
        config: Config,
        signalProvider: BidSignalsProvider,
        sessionId: String,
        consentProvider: PrivacyService,
    ) {
        // Returns before building any strings, so sessions without debug pay nothing.
        if (!config.deviceConfig.debug) return
        // Ad units and bidders are sorted so the log reads the same on every run. Mediators keep
        // their order.
        logger.d(
            "Session $sessionId: account ${config.accountId} (${config.accountName}), " +
                "ad units ${config.adUnits.keys.sorted()}, bidders ${config.bidders.keys.map { it.networkName }.sorted()}, " +
                "mediators ${config.mediators.map { it.mediatorName }}",
        )
        // tcString and gpp are logged only as present or absent, never their contents.
        logger.d(
            "Consent: gdprApplies=${consentProvider.gdprApplies()}, tcString=${consentProvider.tcString() != null}, " +
                "usPrivacy=${consentProvider.resolveUsPrivacyString()}, gpp=${consentProvider.resolveGppString() != null}",
        )
    }
}
