package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterInitStatus
import io.cloudx.sdk.internal.initialization.AdapterMetadata

/**
 * Pure value object describing the current SDK state for display by the Mediation Debugger UI.
 */
internal data class DebuggerSnapshot(

    // ── SDK / app ─────────────────────────────────────────────────────────
    val sdkVersion: String,
    val pluginVersion: String?,
    val testModeEnabled: Boolean,
    val forceTestMode: Boolean?,
    val registeredTestDevice: Boolean?,
    val selectedBidder: Config.MediationDebuggerBidder?,
    val verboseLogging: Boolean,

    // ── Account ───────────────────────────────────────────────────────────
    val accountId: String,
    val accountName: String,

    // ── App info ──────────────────────────────────────────────────────────
    val appInfo: AppInfo?,

    // ── Device ────────────────────────────────────────────────────────────
    val device: DeviceInfoRow,

    // ── Consent / CMP ─────────────────────────────────────────────────────
    val cmpName: String?,
    val hasTcData: Boolean,
    val hasGppData: Boolean,
    val gppSectionIds: List<Int>?,
    val manualHasUserConsent: Boolean?,
    val manualDoNotSell: Boolean?,

    // ── Ad units ──────────────────────────────────────────────────────────
    val adUnits: List<Config.AdUnit>,

    /**
     * Per-ad-unit feature availability for the debugger.
     * Maps ad-unit code → [AdUnitFeatures].
     */
    val adUnitFeatures: Map<String, AdUnitFeatures>,

    // ── Networks ──────────────────────────────────────────────────────────
    /** One row per network; each row belongs to a display [Bucket]. */
    val networks: List<NetworkRow>,

    // ── sdkless bidders ───────────────────────────────────────────────────
    val sdklessBidders: List<Config.MediationDebuggerBidder>,
) {

    // ── Derived helpers ───────────────────────────────────────────────────

    val hasConsentData: Boolean
        get() = hasTcData || hasGppData

    /** TCF consent is present either as TC data or as GPP section 2. */
    val hasTcfConsent: Boolean
        get() = hasTcData || (hasGppData && gppSectionIds.orEmpty().contains(2))

    /** Convenience: networks that will appear in the given [bucket] section. */
    fun networksIn(bucket: Bucket): List<NetworkRow> = networks.filter { it.bucket == bucket }

    // ── Types ─────────────────────────────────────────────────────────────

    /** State of one adapter network as shown in the debugger. */
    data class NetworkRow(
        val network: AdNetwork,
        val metadata: AdapterMetadata?,
        val configured: Boolean,
        val compatibility: AdapterCompatibility?,
        val initStatus: AdapterInitStatus,
        val formats: Set<AdType>,
        val bucket: Bucket,
        val incompleteReason: IncompleteReason?,
        val sharedAdapterWith: AdNetwork?,
    ) {
        /**
         * Derived from the network alone, so it ignores metadata, bucket and init status. A row
         * for AdNetwork.CloudX reports true even when its other fields show it as missing or not
         * configured.
         */
        val isBuiltInRenderer: Boolean
            get() = network == AdNetwork.CloudX

        /**
         * Only meaningful for rows whose bucket is Incomplete. Other buckets are expected to carry
         * a null reason, though nothing in this class enforces the pairing.
         */
        enum class IncompleteReason { InitializerMissing, InitFailed, NoAdFormats }
    }

    /**
     * Declaration order sets the ordinal order, so iterating Bucket.values() gives Complete,
     * Incomplete, Missing, NotConfigured. Reordering these constants changes any section order or
     * ordinal-based sorting built on it. networksIn filters by equality, so a row appears in
     * exactly one bucket list.
     */
    enum class Bucket { Complete, Incomplete, Missing, NotConfigured }

    /** Subset of DeviceInfo surfaced in the debugger UI. */
    data class DeviceInfoRow(
        val manufacturer: String,
        val model: String,
        val osVersion: String,
        val apiLevel: Int,
    )

    /**
     * Per-ad-unit feature configuration shown in the debugger.
     */
    data class AdUnitFeatures(
        val arbiterEnabled: Boolean,
        val postBidEnabled: Boolean,
        val adCacheEnabled: Boolean,
        val preloadEnabled: Boolean,
        val cacheTtlMs: Int?,
        val maxConcurrentLoads: Int,
    )
}
