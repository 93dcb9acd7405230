package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.consentSignals
import io.cloudx.sdk.internal.toBidRequestString

private const val ALL_BIDDERS = "All bidders"

/**
 * Every bidder this app can request: the complete networks other than CloudX and the waterfall
 * stand-ins, plus the SDK-less bidders when a built-in renderer is present. Deduplicated by bidder
 * code and sorted for a stable picker.
 */
internal fun bidderCandidates(snapshot: DebuggerSnapshot): List<Config.MediationDebuggerBidder> {
    val completeRows = snapshot.networksIn(DebuggerSnapshot.Bucket.Complete)
    val adapterBackedBidders = completeRows
        .filter {
            it.network != AdNetwork.CloudX &&
                it.network != AdNetwork.GoogleWaterfall &&
                it.network != AdNetwork.AppLovinWaterfall
        }
        .map { Config.MediationDebuggerBidder(it.network.toBidRequestString(), it.network.networkName) }
    // SDK-less bidders are only offered when a built-in renderer is available to show their ads.
    val builtInBidders = if (completeRows.any { it.isBuiltInRenderer }) {
        snapshot.sdklessBidders
    } else {
        emptyList()
    }
    // Adapter-backed entries come first, so when a bidder code appears in both lists the
    // adapter-backed name wins. Sorting ignores case, and the bidder code breaks ties, so the
    // order does not depend on the input order.
    return (adapterBackedBidders + builtInBidders).distinctBy { it.bidderCode }.sortedWith(
        compareBy(
            { it.displayName.lowercase() },
            { it.bidderCode }
        )
    )
}

/** Row naming the active CMP; without consent data it shows a warning and offers an action. */
internal fun buildCmpRow(snapshot: DebuggerSnapshot, onMissingConsentData: () -> Unit): DebuggerRow.Detail {
    // When consent data exists but has no CMP name, the row shows "Unknown" and no warning. The
    // warning and action appear only when consent data is absent.
    val cmpName = if (snapshot.hasConsentData) snapshot.cmpName ?: "Unknown" else "None"
    val hasCmp = snapshot.hasConsentData
    return DebuggerRow.Detail(
        title = "CMP (Consent Management Platform)",
        value = cmpName,
        subtitle = consentSignals(snapshot),
        status = if (!hasCmp) DebuggerRow.Status.Warning else null,
        onClick = if (!hasCmp) onMissingConsentData else null,
    )
}

/**
 * Privacy rows in a fixed order: the CMP row is always first, a manual-consent row appears only when
 * TCF is absent, and the do-not-sell row is always last.
 */
internal fun buildPrivacyRows(
    snapshot: DebuggerSnapshot,
    onMissingConsentData: () -> Unit,
): List<DebuggerRow.Detail> = buildList {
    add(buildCmpRow(snapshot, onMissingConsentData))
    if (!snapshot.hasTcfConsent) {
        // Manual consent is emphasised when it is false, and do-not-sell is emphasised when it is
        // true.
        add(complianceRow("Has User Consent", snapshot.manualHasUserConsent, emphasisWhen = false))
    }
    add(complianceRow("\"Do Not Sell\"", snapshot.manualDoNotSell, emphasisWhen = true))
}

/** The bidder cell: a tap picker on registered test devices, informational elsewhere. */
internal fun buildSelectedBidderRow(snapshot: DebuggerSnapshot, onChoose: () -> Unit): DebuggerRow.Detail {
    // A null registration status counts as unregistered, and the row then gets no action.
    if (snapshot.registeredTestDevice != true) {
        return DebuggerRow.Detail(
            title = "Bidder",
            value = ALL_BIDDERS,
            subtitle = "Available on registered test devices.",
        )
    }
    val selected = snapshot.selectedBidder
    // Flag a selection that is no longer among the current candidates.
    val staleSelection = selected != null &&
        bidderCandidates(snapshot).none { it.bidderCode == selected.bidderCode }
    return DebuggerRow.Detail(
        title = "Bidder",
        value = selected?.displayName ?: ALL_BIDDERS,
        subtitle = if (staleSelection) {
            "No longer in the current config. Loads fail until you choose another bidder."
        } else {
            "Used for new CloudX auctions. Loaded or cached ads, and ads served through another mediator, can still come from other networks."
        },
        status = if (staleSelection) DebuggerRow.Status.Warning else null,
        onClick = onChoose,
    )
}

/**
 * The test-mode row shows the effective test mode; an override that differs from it is shown as
 * "(requested)". The row is tappable only when no override is set and test mode is off.
 */
internal fun buildTestModeRow(snapshot: DebuggerSnapshot, onRequest: () -> Unit): DebuggerRow.Detail {
    val effective = snapshot.testModeEnabled
    val override = snapshot.forceTestMode
    // Test mode can be requested only from the off state with no pending override, so the row
    // never offers to turn it off.
    val toggleable = override == null && !effective
    val value = when {
        // Showing "(requested)" only when the override differs means an override equal to the
        // effective mode shows as the plain value. The detail still asks for a restart, because
        // the override is set.
        override != null && override != effective -> "$override (requested)"
        else -> effective.toString()
    }
    val detail = when {
        override != null -> "Restart the app to apply"
        toggleable -> "Tap to enable, then restart the app"
        else -> null
    }
    return DebuggerRow.Detail(
        title = "Test Mode Enabled",
        value = value,
        subtitle = detail,
        onClick = if (toggleable) onRequest else null,
    )
}

/** A privacy row that is emphasised when its value equals [emphasisWhen]. */
private fun complianceRow(title: String, value: Boolean?, emphasisWhen: Boolean): DebuggerRow.Detail =
    DebuggerRow.Detail(
        title,
        value?.toString() ?: "No value set",
        null,
        DebuggerRow.Tone.Neutral,
        null,
        value == emphasisWhen,
    )
