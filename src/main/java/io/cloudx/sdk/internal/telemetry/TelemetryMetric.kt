package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * A single telemetry event, identified by its metric-type [name] and serialized through [toJson].
 */
sealed class TelemetryMetric(val name: String) {

    /** Epoch millis at construction time (on the device clock). */
    val timestamp: Long = System.currentTimeMillis()

    /** Build the metric-specific JSON. Subclasses override this. */
    abstract fun toJson(): JSONObject

    /** An ad expired before it could be used; [source] tells which path reported it. */
    data class AdExpired(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val bidPayload: String = "",
        val appForegrounded: Boolean?,
        val source: Source,
    ) : TelemetryMetric("ad_expired") {
        /**
         * Which AdExpired emission path fired. [code] is the value sent as `source`.
         */
        enum class Source(val code: String) {
            /**
             * Each code is the exact string sent as `source`; changing one changes what receivers
             * see for that path.
             */
            TimerElapsed("timer_elapsed"),
            StaleOnReload("stale_on_reload"),
            LoadPastDeadline("load_past_deadline"),
            ShowPastDeadline("show_past_deadline"),
            AdoptionPastDeadline("adoption_past_deadline"),
            DestroyPastDeadline("destroy_past_deadline"),
            DeadAtShow("dead_at_show"),
            PartnerDroppedOnForeground("partner_dropped_on_foreground"),
        }

        /**
         * Empty payload strings are left out rather than sent as "", so the JSON only has the keys
         * that carry data.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            // A null auction omits the "auction" key instead of writing a JSON null.
            auction?.let { put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            // A null appForegrounded drops the key entirely, which stays distinct from an explicit
            // false.
            appForegrounded?.let { put("appForegrounded", it) }
            // Sent as the stable code string, not the enum name, so renaming a constant does not
            // change the wire value.
            put("source", source.code)
        }

    }

    /**
     * An adapter was closed. [reason] is the close reason string.
     */
    data class AdapterClose(
        val auction: TelemetryAuctionContext?,
        val reason: String,
        val auctionPayload: String = "",
        val mediatorAttemptPayload: String = "",
    ) : TelemetryMetric("adapter_close") {
        override fun toJson(): JSONObject = JSONObject().apply {
            auction?.let { put("auction", it.toJson()) }
            // Unlike the payloads, reason is always written, even when empty.
            put("reason", reason)
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (mediatorAttemptPayload.isNotEmpty()) {
                put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            }
        }
    }

    /**
     * A bid-network adapter is not compatible with the installed network SDK; the adapter's
     * version metadata is reported alongside the [error].
     */
    data class AdapterCompatibilityFailure(
        val network: String,
        val error: TelemetryError,
        val adapterVersion: String? = null,
        val networkSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val adapterApiVersion: Int? = null,
    ) : TelemetryMetric("adapter_compatibility_failure") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("network", network)
            put("error", error.toJson())
            // Null metadata fields are passed through as-is, so how missing versions appear in the
            // JSON depends on putAdapterMetadata.
            putAdapterMetadata(
                adapterVersion = adapterVersion,
                networkSdkVersion = networkSdkVersion,
                minimumSdkVersion = minimumSdkVersion,
                adapterApiVersion = adapterApiVersion,
            )
        }
    }

}
