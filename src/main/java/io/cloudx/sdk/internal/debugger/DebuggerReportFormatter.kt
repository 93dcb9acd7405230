package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.Bucket
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot.NetworkRow
import io.cloudx.sdk.internal.debugger.ui.buildPrivacyRows
import io.cloudx.sdk.internal.debugger.ui.buildSelectedBidderRow
import io.cloudx.sdk.internal.debugger.ui.buildTestModeRow
import io.cloudx.sdk.internal.initialization.AdapterCompatibility

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats a [DebuggerSnapshot] into the plain-text debugger report. Given the snapshot plus a
 * generation timestamp it deterministically produces the report block.
 *
 * Layout:
 *  - 2-space-indented `Label: Value` lines.
 *  - `-` for unknown/absent fields.
 *  - Generation timestamp in UTC: `yyyy-MM-dd HH:mm:ss 'UTC'`.
 *  - Four ordered integration sections: INCOMPLETE, COMPLETED, MISSING, NON-CONFIGURED.
 *  - Each network block: network name, versions (or built-in renderer), init status, configured
 *    status, an optional reason line and the supported formats (omitted when there are none).
 *  - Ad units: "AD UNITS (<count>)" with `name (id): formats`.
 */
internal object DebuggerReportFormatter {

    private const val UNKNOWN = "-"

    /**
     * @param generatedAtMillis epoch millis used for the generation timestamp only.
     */
    fun format(snapshot: DebuggerSnapshot, generatedAtMillis: Long): String = buildString {
        appendLine("CloudX Mediation Debugger report")
        appendLine("Generated: ${utc(generatedAtMillis)}")

        section("APP INFO")
        // A blank package name is reported as unknown ("-") rather than an empty value.
        line("Package Name", snapshot.appInfo?.packageName?.takeIf { it.isNotBlank() })
        line("App Version", snapshot.appInfo?.versionLabel())
        line("OS", "Android ${snapshot.device.osVersion} (API ${snapshot.device.apiLevel})")
        line("Device", "${snapshot.device.manufacturer} ${snapshot.device.model}")
        line("Account", "${snapshot.accountName} (${snapshot.accountId})")

        section("CLOUDX")
        line("SDK Version", snapshot.sdkVersion)
        // An absent plugin version reads "None" rather than "-", marking it as not applicable
        // instead of unknown.
        line("Plugin Version", snapshot.pluginVersion ?: "None")
        line("Initialization Status", "Initialized")
        // The row builders are given an empty callback since the report only needs their title and
        // value.
        buildTestModeRow(snapshot) {}.let { line(it.title, it.value) }
        line("Registered as Test Device", registeredTestDeviceLabel(snapshot))
        buildSelectedBidderRow(snapshot) {}.let { line(it.title, it.value) }
        line("Verbose Logging On", snapshot.verboseLogging.toString())

        section("PRIVACY")
        buildPrivacyRows(snapshot) {}.forEach { row ->
            line(row.title, row.value)
            // Subtitles go on their own line at four spaces, below the row they belong to.
            row.subtitle?.let { appendLine("    $it") }
        }

        bucket("INCOMPLETE SDK INTEGRATIONS", snapshot.networksIn(Bucket.Incomplete))
        bucket("COMPLETED SDK INTEGRATIONS", snapshot.networksIn(Bucket.Complete))
        bucket("MISSING SDK INTEGRATIONS", snapshot.networksIn(Bucket.Missing))
        bucket("NON-CONFIGURED SDK INTEGRATIONS", snapshot.networksIn(Bucket.NotConfigured))

        section("AD UNITS (${snapshot.adUnits.size})")
        // "None" is printed only for an empty list; the count in the header still reads 0.
        if (snapshot.adUnits.isEmpty()) {
            appendLine("  None")
        }
        // Sorting by name makes the listing independent of the order in the snapshot, keeping the
        // report deterministic.
        snapshot.adUnits.sortedBy { it.name }.forEach { unit ->
            appendLine("  ${unit.name} (${unit.id}): ${unit.formatLabel()}")
        }
    }

    /**
     * Empty buckets print nothing, not even a header, so a report only shows the sections that
     * have networks.
     */
    private fun StringBuilder.bucket(title: String, networks: List<DebuggerSnapshot.NetworkRow>) {
        if (networks.isEmpty()) return
        section(title)
        networks.forEach { row ->
            appendLine("  ${row.network.networkName}")
            if (row.isBuiltInRenderer) {
                appendLine("    Built-in renderer")
            } else {
                // The extra two spaces in the title give these rows four-space indentation under
                // the network name; a null metadata field prints as "-".
                line("  Network SDK Version", row.metadata?.networkSdkVersion)
                line("  Adapter Version", row.metadata?.adapterVersion)
            }
            line("  Initialization Status", row.initStatus.label())
            line("  Configured", row.configured.toString())
            reason(row)?.let { appendLine("    $it") }
            // Only formats that apply to the network are listed.
            if (row.formats.isNotEmpty()) {
                line(
                    "  Supported Formats",
                    row.formats.sortedBy { it.name }
                        .joinToString(", ") { it.label() },
                )
            }
        }
    }

    private fun StringBuilder.line(title: String, value: String?) {
        // A null value renders as "-", e.g. "  Adapter Version: -".
        appendLine("  $title: ${value ?: UNKNOWN}")
    }

    /** The explanation line for a network: an adapter incompatibility first, else the bucket's reason. */
    private fun reason(row: DebuggerSnapshot.NetworkRow): String? = when (val incompat = row.compatibility) {
        AdapterCompatibility.NoMetadataProvider -> "No MetadataProvider (adapter too old)"
        is AdapterCompatibility.AdapterApiVersionMismatch ->
            "Adapter API ${incompat.adapterApiVersion} does not match SDK ${incompat.sdkAdapterApiVersion}"
        is AdapterCompatibility.MinimumSdkNotMet ->
            "Requires CloudX SDK >= ${incompat.requiredSdkVersion} (current ${incompat.currentSdkVersion})"
        // A null compatibility is treated like Compatible, so the reason falls back to the bucket;
        // any incompatibility outranks the bucket reason.
        AdapterCompatibility.Compatible, null -> when (row.bucket) {
            Bucket.Complete -> null
            Bucket.Missing -> "Configured on server but no adapter in the app"
            Bucket.Incomplete -> when (row.incompleteReason) {
                NetworkRow.IncompleteReason.InitFailed -> "Initialization failed"
                NetworkRow.IncompleteReason.NoAdFormats -> "Initializer loaded but no ad format factory was found"
                else -> "Initializer class not found"
            }
            Bucket.NotConfigured -> {
                // An adapter shared with another network gets its own message; otherwise the plain
                // non-configured reason.
                row.sharedAdapterWith?.let { "Served by the same adapter as ${it.networkName}" }
                    ?: "Adapter in the app but not in the server config"
            }
        }
    }

    private fun StringBuilder.section(title: String) {
        // The blank line before each header separates it from the previous section; the first one
        // also separates the title and timestamp from APP INFO.
        appendLine()
        appendLine(title)
    }

    private fun utc(millis: Long): String {
        // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits and separators ASCII regardless of the device locale, and the pinned UTC zone
        // makes the output independent of the device time zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(millis))
    }
}
