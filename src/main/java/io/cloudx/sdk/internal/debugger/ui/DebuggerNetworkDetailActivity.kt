/*
 * Shows one network's debugger details, picked by a key read from the launching intent.
 * screenTitle and rows both search snapshot.networks for the entry whose debuggerKey() equals that
 * key. If nothing matches, the title falls back to "Network" and the list is a single centered
 * message. Otherwise rows emits sections in a fixed order: integration facts, the status lines
 * built by statusRows, then supported formats when there are any.
 */
package io.cloudx.sdk.internal.debugger.ui

import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.debuggerKey
import io.cloudx.sdk.internal.debugger.label
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterInitStatus

/**
 * Per-network detail view. Looks up the row by key; if the snapshot no longer
 * contains it, the activity shows a placeholder row instead.
 */
internal class DebuggerNetworkDetailActivity : DebuggerListActivity() {

    /**
     * Re-read from the intent on every access, so it is null when the launching intent carried no
     * such extra.
     */
    private val networkKey: String?
        get() = intent.getStringExtra(EXTRA_NETWORK_KEY)

    /**
     * Uses the same key match as rows, so the title and the list always describe the same entry; a
     * null snapshot also yields "Network".
     */
    override fun screenTitle(snapshot: DebuggerSnapshot?): String =
        snapshot?.networks?.firstOrNull { it.network.debuggerKey() == networkKey }?.network?.networkName
            ?: "Network"

    override fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow> {
        // An early return replaces the whole list with one caption, so no section headers appear
        // for a network that has dropped out of the snapshot.
        val row = snapshot.networks.find { it.network.debuggerKey() == networkKey }
            ?: return listOf(DebuggerRow.Centered("This network is no longer part of this session."))
        return buildList {
            // INTEGRATION — version facts taken from the adapter's metadata; each value is
            // empty when no metadata is available.
            add(section("INTEGRATION"))
            add(detail("Network SDK Version", row.metadata?.networkSdkVersion))
            add(detail("Adapter Version", row.metadata?.adapterVersion))
            add(detail("Minimum CloudX SDK", row.metadata?.minimumSdkVersion))
            add(detail("Adapter API Version", row.metadata?.adapterApiVersion?.toString()))
            add(detail("Configured", yesNo(row.configured)))
            // The when below is used as a value without an else, so it must cover every
            // AdapterInitStatus; a new state will not compile until it is given a tone here.
            add(
                detail(
                    "Initialization Status",
                    row.initStatus.label(),
                    when (row.initStatus) {
                        AdapterInitStatus.Ready -> DebuggerRow.Status.Ok
                        AdapterInitStatus.Initializing -> DebuggerRow.Status.Warning
                        AdapterInitStatus.Failed -> DebuggerRow.Status.Error
                        AdapterInitStatus.NotStarted -> null
                    },
                )
            )

            add(section("STATUS"))
            // statusRows returns its rows in a fixed order: adapter presence, then compatibility,
            // then the server-config bucket.
            for (entry in statusRows(row)) add(entry)

            // The section header is skipped entirely when the row lists no formats, rather than
            // left empty.
            if (row.formats.isNotEmpty()) {
                add(section("SUPPORTED FORMATS"))
                // Sorting by name keeps the list order stable whatever order the snapshot holds
                // its formats in; each format gets an Ok status and no value.
                row.formats.sortedBy { it.name }.forEach { format ->
                    add(detail(format.label(), null, DebuggerRow.Status.Ok))
                }
            }
        }
    }

    /**
     * Always emits the presence row; the compatibility and bucket rows are added only when they
     * apply.
     */
    private fun statusRows(row: DebuggerSnapshot.NetworkRow): List<DebuggerRow> = buildList {
        // Adapter found/missing first. A built-in renderer counts as found even without metadata.
        add(
            detail(
                if (row.metadata == null && !row.isBuiltInRenderer) "Adapter Missing" else "Adapter Found",
                null,
                if (row.metadata == null && !row.isBuiltInRenderer) DebuggerRow.Status.Error else DebuggerRow.Status.Ok,
            )
        )
        // Compatibility verdict, when one is present.
        row.compatibility?.let { c ->
            when (c) {
                AdapterCompatibility.Compatible ->
                    add(detail("Compatible with this SDK", null, DebuggerRow.Status.Ok))
                AdapterCompatibility.NoMetadataProvider ->
                    add(detail("No MetadataProvider (adapter too old)", null, DebuggerRow.Status.Error))
                is AdapterCompatibility.AdapterApiVersionMismatch -> add(
                    detail("Adapter API ${c.adapterApiVersion} does not match SDK ${c.sdkAdapterApiVersion}", null, DebuggerRow.Status.Error)
                )
                is AdapterCompatibility.MinimumSdkNotMet -> add(
                    detail("Requires CloudX SDK >= ${c.requiredSdkVersion} (current ${c.currentSdkVersion})", null, DebuggerRow.Status.Error)
                )
            }
        }
        // Then the server-config bucket.
        when (row.bucket) {
            // A complete network adds nothing here, so only the presence and compatibility rows
            // show.
            DebuggerSnapshot.Bucket.Complete -> Unit
            DebuggerSnapshot.Bucket.Missing ->
                add(detail("Configured on server but no adapter in the app", null, DebuggerRow.Status.Error))
            DebuggerSnapshot.Bucket.NotConfigured -> {
                // Served through another network's adapter: no status while initializing or not
                // started, a `Warning` on failure or when ready without formats, `Ok` otherwise.
                val host = row.sharedAdapterWith
                if (host != null) {
                    val tone = when (row.initStatus) {
                        // For example, a shared network that is Ready but has an empty format list
                        // gets Warning rather than Ok.
                        AdapterInitStatus.Ready -> if (row.formats.isEmpty()) DebuggerRow.Status.Warning else DebuggerRow.Status.Ok
                        AdapterInitStatus.Initializing,
                        AdapterInitStatus.NotStarted -> null
                        AdapterInitStatus.Failed -> DebuggerRow.Status.Warning
                    }
                    add(detail("Served by the same adapter as ${host.networkName}", null, tone))
                } else {
                    // Not shared with another network: the adapter is present but not configured.
                    add(detail("Adapter in the app but not in the server config", null, DebuggerRow.Status.Warning))
                }
            }
            DebuggerSnapshot.Bucket.Incomplete -> {
                // Comparing with true treats a null compatibility as not explainable. An
                // incompatible adapter already has an error row from the verdict above, so no
                // second reason is added for it.
                val explainable = row.compatibility?.isCompatible == true
                if (explainable) {
                    val reason = when (row.incompleteReason) {
                        DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing -> "Initializer class not found"
                        DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed -> "Initialization failed"
                        DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats -> "Initializer loaded but no ad format factory was found"
                        // A missing reason is reported with the same text as InitializerMissing.
                        null -> "Initializer class not found"
                    }
                    add(detail(reason, null, DebuggerRow.Status.Error))
                }
            }
        }
    }

    companion object {
        /**
         * networkKey reads the extra stored under this exact string, so the intent that opens this
         * screen must use it.
         */
        const val EXTRA_NETWORK_KEY = "io.cloudx.sdk.debugger.NETWORK_KEY"
    }
}
