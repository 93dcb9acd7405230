/*
 * Builds the root mediation-debugger screen as a flat list of rows computed from a
 * DebuggerSnapshot. rows() emits sections in a fixed order, and the top-level builders below
 * supply the privacy, test-mode, bidder and bidder-candidate rows without needing an activity. A
 * tapped row opens a child list activity, shows a dialog, or launches a coroutine on
 * lifecycleScope that calls MediationDebugger. The Share menu item fetches a fresh snapshot and
 * hands a formatted text report to the system share chooser. The bidder picker and the bidder row
 * both call bidderCandidates, so they judge against the same filtered, sorted list.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.debugger.DebuggerReportFormatter
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.debugger.debuggerKey
import io.cloudx.sdk.internal.debugger.registeredTestDeviceLabel
import io.cloudx.sdk.internal.debugger.versionLabel
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import kotlinx.coroutines.launch
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.debugger.consentSignals
import io.cloudx.sdk.internal.toBidRequestString

/**
 * The Mediation Debugger root screen: fixed sections fed by a [DebuggerSnapshot].
 */
internal class DebuggerActivity : DebuggerListActivity() {

    /**
     * Tells the base list activity that this screen shows no up button.
     */
    override val showsUpButton = false

    /**
     * The title is fixed; the snapshot, which may be null here unlike in rows(), is ignored.
     */
    override fun screenTitle(snapshot: DebuggerSnapshot?) = "CloudX Mediation Debugger"

    /**
     * Rows are rebuilt from the whole snapshot on each call, and the order of add calls is the
     * on-screen order. Sections APP INFO through ADS are always present, while each
     * SDK-integration section appears only if its bucket is non-empty.
     */
    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> = buildList {
        add(section("APP INFO"))
        // A blank package name collapses to null before reaching detail().
        add(
            detail(
                title = "Package Name",
                value = snapshot.appInfo?.packageName?.takeIf { it.isNotBlank() }
            )
        )
        add(
            detail(
                title = "App Version",
                value = snapshot.appInfo?.versionLabel()
            )
        )
        // Example: osVersion 14 with apiLevel 34 renders as "Android 14 (API 34)".
        add(
            detail(
                title = "OS",
                value = "Android ${snapshot.device.osVersion} (API ${snapshot.device.apiLevel})"
            )
        )
        add(
            detail(
                title = "Device",
                value = "${snapshot.device.manufacturer} ${snapshot.device.model}"
            )
        )
        // Shows the account name; the account id is the selectable value.
        add(DebuggerRow.Detail(title = "Account", value = snapshot.accountName, selectableValue = snapshot.accountId))

        add(section("CLOUDX"))
        add(detail("SDK Version", snapshot.sdkVersion))
        // A missing plugin version is shown as the literal text "None".
        add(
            detail(
                title = "Plugin Version",
                value = snapshot.pluginVersion ?: "None"
            )
        )
        // The status is hard-coded as initialized with Ok; the snapshot is not consulted.
        add(
            detail(
                title = "Initialization Status",
                value = "Initialized",
                status = DebuggerRow.Status.Ok
            )
        )
        add(detail("Verbose Logging On", yesNo(snapshot.verboseLogging)))

        add(section("PRIVACY"))
        // The alert callback is handed to buildCmpRow, which attaches it only when no consent data
        // exists.
        addAll(buildPrivacyRows(snapshot) { showMissingConsentDataAlert() })

        add(section("ADS"))
        // The title carries the ad-unit count, e.g. three units give "View Ad Units (3)"; the
        // value is null.
        add(
            detail(
                "View Ad Units (" + snapshot.adUnits.size + ")",
                null,
                onClick = { open(DebuggerAdUnitsActivity::class.java) })
        )
        // buildTestModeRow attaches this action only when it is tappable; the request runs in
        // lifecycleScope, so it is cancelled if the activity is destroyed first.
        add(buildTestModeRow(snapshot) {
            lifecycleScope.launch {
                MediationDebugger.requestTestMode(
                    this@DebuggerActivity
                )
            }
        })
        add(
            detail(
                "Registered as Test Device",
                registeredTestDeviceLabel(snapshot)
            )
        )
        // The lambda captures this snapshot, so candidates are computed at tap time but from the
        // same snapshot the row was built from.
        add(buildSelectedBidderRow(snapshot) { chooseBidder(candidates = bidderCandidates(snapshot)) })

        // Buckets are listed as incomplete, complete, missing, then non-configured.
        addBucket(
            "INCOMPLETE SDK INTEGRATIONS",
            snapshot.networksIn(DebuggerSnapshot.Bucket.Incomplete)
        )
        addBucket(
            "COMPLETED SDK INTEGRATIONS",
            snapshot.networksIn(DebuggerSnapshot.Bucket.Complete)
        )
        addBucket(
            "MISSING SDK INTEGRATIONS",
            snapshot.networksIn(DebuggerSnapshot.Bucket.Missing)
        )
        addBucket(
            "NON-CONFIGURED SDK INTEGRATIONS",
            snapshot.networksIn(DebuggerSnapshot.Bucket.NotConfigured)
        )
    }

    /**
     * An empty list adds nothing, not even the section header.
     */
    private fun MutableList<DebuggerRow>.addBucket(title: String, networks: List<DebuggerSnapshot.NetworkRow>) {
        if (networks.isEmpty()) return
        add(section(title))
        for (row in networks) add(networkRow(row))
    }

    /**
     * The summary goes into the subtitle and value stays unset; tapping opens the detail screen
     * with the network's debuggerKey() as an extra.
     */
    private fun networkRow(row: DebuggerSnapshot.NetworkRow): DebuggerRow.Detail {
        val (value, tone) = summary(row)
        return DebuggerRow.Detail(
            title = row.network.networkName,
            subtitle = value,
            tone = tone,
            status = when (row.bucket) {
                // The status icon follows the bucket alone and can differ from the summary tone: a
                // NotConfigured row has Neutral tone but Warning status, and a Missing row with
                // metadata shows Neutral tone but Error status.
                DebuggerSnapshot.Bucket.Complete -> DebuggerRow.Status.Ok
                DebuggerSnapshot.Bucket.Incomplete -> DebuggerRow.Status.Error
                DebuggerSnapshot.Bucket.Missing -> DebuggerRow.Status.Error
                DebuggerSnapshot.Bucket.NotConfigured -> DebuggerRow.Status.Warning
            },
            onClick = { open(DebuggerNetworkDetailActivity::class.java, row.network.debuggerKey()) },
        )
    }

    /**
     * Summary value + tone for one adapter row: the versions line, followed by a reason line
     * where the adapter is incompatible, incomplete or not configured.
     */
    private fun summary(row: DebuggerSnapshot.NetworkRow): Pair<String, DebuggerRow.Tone> {
        // Built-in renderers are handled first and never show versions or compatibility; only an
        // InitFailed reason turns their tone to Error.
        if (row.isBuiltInRenderer) {
            val reason = if (row.incompleteReason == DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed) {
                "Built-in renderer\nInitialization failed" to DebuggerRow.Tone.Error
            } else "Built-in renderer" to DebuggerRow.Tone.Neutral
            return reason
        }
        // From here on, a row without adapter metadata is reported as missing whatever its bucket
        // or compatibility.
        val metadata = row.metadata ?: return "Adapter Missing" to DebuggerRow.Tone.Error
        val versions = "SDK ${metadata.networkSdkVersion}\nAdapter ${metadata.adapterVersion}"
        // Compatibility problems take precedence over the bucket reason: any non-null result other
        // than Compatible returns here with Error tone. Example: adapter API 2 against SDK 3
        // yields the versions line followed by "Adapter API 2 != SDK 3".
        when (row.compatibility) {
            null, AdapterCompatibility.Compatible -> Unit
            AdapterCompatibility.NoMetadataProvider -> return "$versions\nIncompatible adapter (no metadata)" to DebuggerRow.Tone.Error
            is AdapterCompatibility.AdapterApiVersionMismatch ->
                return "$versions\nAdapter API ${row.compatibility.adapterApiVersion} != SDK ${row.compatibility.sdkAdapterApiVersion}" to DebuggerRow.Tone.Error
            is AdapterCompatibility.MinimumSdkNotMet ->
                return "$versions\nRequires CloudX SDK >= ${row.compatibility.requiredSdkVersion}" to DebuggerRow.Tone.Error
        }
        // Only Incomplete and NotConfigured add a reason line; Complete and Missing fall through
        // to else and show just the versions.
        return when (row.bucket) {
            DebuggerSnapshot.Bucket.Incomplete -> {
                val reason = when (row.incompleteReason) {
                    DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed -> "Initialization failed"
                    DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats -> "No ad formats available"
                    DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing -> "Initializer not found"
                    // A null reason is shown the same as a missing initializer.
                    null -> "Initializer not found"
                }
                "$versions\n$reason" to DebuggerRow.Tone.Error
            }

            DebuggerSnapshot.Bucket.NotConfigured -> {
                // If another network shares this adapter, that network's name is the reason;
                // otherwise the network is reported as absent from the server config.
                val reason = when (val other = row.sharedAdapterWith) {
                    null -> "Not in server config"
                    else -> "Same adapter as ${other.networkName}"
                }
                "$versions\n$reason" to DebuggerRow.Tone.Neutral
            }

            else -> versions to DebuggerRow.Tone.Neutral
        }
    }

    /** Shows the IAB Consent Data Not Found alert, [MISSING_CONSENT_DATA_MESSAGE]. */
    private fun showMissingConsentDataAlert() {
        // The OK button has no listener, so clicking it only dismisses the dialog.
        AlertDialog.Builder(this)
            .setTitle("Consent Data Not Found")
            .setMessage(MISSING_CONSENT_DATA_MESSAGE)
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }

    /**
     * The network-key extra is added only when a key is given; the root's other navigation passes
     * none.
     */
    private fun open(activity: Class<out DebuggerListActivity>, networkKey: String? = null) {
        startActivity(
            Intent(this, activity).apply {
                if (networkKey != null) putExtra("io.cloudx.sdk.debugger.NETWORK_KEY", networkKey)
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Group 0 and order 0; the item id MENU_SHARE is what onOptionsItemSelected matches on.
        menu.add(0, MENU_SHARE, 0, "Share").apply {
            setIcon(android.R.drawable.ic_menu_share)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        // Returning true lets the menu be displayed.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any item other than Share is left to the superclass.
        if (item.itemId != MENU_SHARE) return super.onOptionsItemSelected(item)
        share()
        return true
    }

    private fun share() {
        // A fresh snapshot is fetched instead of reusing the displayed one, so the report reflects
        // the state at share time; a null snapshot means nothing to report, so the tap is logged
        // and ignored.
        lifecycleScope.launch {
            val snapshot = MediationDebugger.snapshot(this@DebuggerActivity)
            if (snapshot == null) {
                logger.i("Share ignored: no session to report")
                return@launch
            }
            // The formatter receives the current wall-clock time in milliseconds together with the
            // snapshot.
            val text = DebuggerReportFormatter.format(snapshot, System.currentTimeMillis())
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "CloudX Mediation Debugger report")
                .putExtra(Intent.EXTRA_TEXT, text)
            // The chooser lets the user pick any app that accepts plain text.
            startActivity(Intent.createChooser(send, "Share report"))
        }
    }

    /**
     * Asks which bidder to target for new auctions; choosing "All bidders" clears the selection.
     */
    private fun chooseBidder(candidates: List<Config.MediationDebuggerBidder>) {
        // Display names are counted so that duplicates can be told apart by bidder code. Example:
        // two candidates named "Foo" with codes a and b appear as "Foo (a)" and "Foo (b)", while a
        // unique name appears bare.
        val counts = candidates.groupingBy { it.displayName }.eachCount()
        // getValue cannot miss, since it is called only for entries of candidates, all of which
        // were counted. A bidder literally named "All bidders" also gets its code appended, so it
        // stays distinct from the null entry.
        val labelFor: (Config.MediationDebuggerBidder?) -> String = { bidder ->
            when (bidder) {
                null -> "All bidders"
                else -> if (counts.getValue(bidder.displayName) > 1 || bidder.displayName == "All bidders") {
                    "${bidder.displayName} (${bidder.bidderCode})"
                } else {
                    bidder.displayName
                }
            }
        }
        // The null entry sits at index 0, so the dialog's which index maps straight back into
        // options; choosing it passes null to setSelectedBidder, clearing the selection.
        val options = listOf<Config.MediationDebuggerBidder?>(null) + candidates
        AlertDialog.Builder(this)
            .setTitle("Bidder for new auctions")
            .setItems(options.map(labelFor).toTypedArray()) { _, which ->
                MediationDebugger.setSelectedBidder(options[which])
            }
            .show()
    }

    private companion object {
        const val MENU_SHARE = 1

        const val MISSING_CONSENT_DATA_MESSAGE =
            "No IAB consent data was found on this device: neither the IABTCF_TCString (TCF) nor the IABGPP_HDR_GppString (GPP) " +
                "preference is set. If a consent management platform is integrated, run the app in a region it covers and complete its " +
                "consent flow, then reopen this screen.\n\nApps that use Google AdMob or Google Ad Manager must use a Google-certified " +
                "CMP:\nhttps://support.google.com/admob/answer/13554116"
    }
}

/**
 * Used by the bidder row; the picker's null label is a separate literal with the same text.
 */
private const val ALL_BIDDERS = "All bidders"

/**
 * Every bidder this app can request: the complete networks other than CloudX and the waterfall
 * stand-ins, plus the SDK-less bidders when a built-in renderer is present. Deduplicated by bidder
 * code and sorted for a stable picker.
 */
internal fun bidderCandidates(snapshot: DebuggerSnapshot): List<Config.MediationDebuggerBidder> {
    // Only complete networks are eligible, and the any() check below also looks only at complete
    // rows.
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
    // distinctBy keeps the first entry per code, so an adapter-backed bidder wins over an SDK-less
    // bidder with the same code. Sorting is case-insensitive by name and then by code, e.g. "beta"
    // and "Alpha" sort as Alpha, beta.
    return (adapterBackedBidders + builtInBidders).distinctBy { it.bidderCode }.sortedWith(
        compareBy(
            { it.displayName.lowercase() },
            { it.bidderCode }
        )
    )
}

/** Row naming the active CMP; without consent data it shows a warning and offers an action. */
internal fun buildCmpRow(snapshot: DebuggerSnapshot, onMissingConsentData: () -> Unit): DebuggerRow.Detail {
    // Without consent data the name is "None" even if cmpName is set; with consent data but no
    // name it reads "Unknown".
    val cmpName = if (snapshot.hasConsentData) snapshot.cmpName ?: "Unknown" else "None"
    val hasCmp = snapshot.hasConsentData
    // The Warning status and the tap action appear together, only when consent data is missing;
    // consentSignals fills the subtitle in every case.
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
    // The manual consent row appears only without TCF consent and is emphasised when its value is
    // false.
    if (!snapshot.hasTcfConsent) {
        add(complianceRow("Has User Consent", snapshot.manualHasUserConsent, emphasisWhen = false))
    }
    // Do-not-sell is emphasised when true. A null value shows "No value set" and is never
    // emphasised, because null never equals a Boolean.
    add(complianceRow("\"Do Not Sell\"", snapshot.manualDoNotSell, emphasisWhen = true))
}

/** The bidder cell: a tap picker on registered test devices, informational elsewhere. */
internal fun buildSelectedBidderRow(snapshot: DebuggerSnapshot, onChoose: () -> Unit): DebuggerRow.Detail {
    // Both false and null take this branch, so an unknown registration state is treated as
    // unregistered and the row has no tap action.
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
    // With no selection, the value falls back to ALL_BIDDERS and the row is never stale; otherwise
    // it is stale exactly when the picker would not list the selected code.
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
    // Any override, even false, removes the tap action, as does test mode already being on.
    val toggleable = override == null && !effective
    // Examples: effective false with no override gives "false", the tap hint and a tap action;
    // effective false with override true gives "true (requested)" and the restart hint; effective
    // true with override true gives "true" and the restart hint.
    val value = when {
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
