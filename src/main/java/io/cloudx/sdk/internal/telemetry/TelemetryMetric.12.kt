package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * Each subclass fixes its event name in the constructor; toJson carries only the per-event fields.
 */
sealed class TelemetryMetric(val eventName: String) {

    abstract fun toJson(): JSONObject

    data class TimeToFirstAd(val duration: Long) : TelemetryMetric("network_call_time_to_first_ad") {
        override fun toJson() = JSONObject().apply { put("duration", duration) }
    }

    data class TokenStoreHit(val adNetwork: String) : TelemetryMetric("token_store_hit") {
        override fun toJson() = JSONObject().apply { put("adNetwork", adNetwork) }
    }

    data class TokenStoreMiss(val adNetwork: String) : TelemetryMetric("token_store_miss") {
        override fun toJson() = JSONObject().apply { put("adNetwork", adNetwork) }
    }

    data class TokenStoreStale(val adNetwork: String) : TelemetryMetric("token_store_stale") {
        override fun toJson() = JSONObject().apply { put("adNetwork", adNetwork) }
    }

    data class ShowStallRecovered(
        val auction: TelemetryAuctionContext? = null,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val duration: Long,
    ) : TelemetryMetric("show_stall_recovered") {
        /**
         * Optional fields are left out of the JSON rather than sent as null or empty, so an empty
         * payload string means "absent" and cannot be told apart from a genuinely empty value.
         */
        override fun toJson() = JSONObject().apply {
            auction?.let { put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            put("duration", duration)
        }
    }

    data class ShowRecovery(
        val auction: TelemetryAuctionContext?,
        val auctionPayload: String = "",
        val bidPayload: String = "",
        val mediatorAttemptPayload: String = "",
        val outcome: Outcome,
        val duration: Long,
        val source: Source,
        val error: TelemetryError? = null,
        val recoveryAuctionId: String = "",
    ) : TelemetryMetric("show_recovery") {

        /**
         * The code strings, not the enum names, go on the wire, so renaming a constant is harmless
         * but changing a code changes the reported value.
         */
        enum class Outcome(val code: String) {
            Shown("shown"),
            TimedOut("timed_out"),
            Failed("failed"),
            Backgrounded("backgrounded"),
            Destroyed("destroyed"),
        }

        enum class Source(val code: String) {
            Auction("auction"),
            ExpiredReload("expired_reload"),
        }

        /**
         * Key names here must stay in step with ShowStallRecovered, since both write the same
         * auction and payload keys; outcome, duration and source are always written.
         */
        override fun toJson() = JSONObject().apply {
            auction?.let { put("auction", it.toJson()) }
            if (auctionPayload.isNotEmpty()) put("auctionTelemetryPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidTelemetryPayload", bidPayload)
            if (mediatorAttemptPayload.isNotEmpty()) put("mediatorAttemptTelemetryPayload", mediatorAttemptPayload)
            put("outcome", outcome.code)
            put("duration", duration)
            put("source", source.code)
            error?.let { put("error", it.toJson()) }
            // An empty recoveryAuctionId drops the key, so callers pass "" when no recovery
            // auction ran.
            if (recoveryAuctionId.isNotEmpty()) put("recoveryAuctionId", recoveryAuctionId)
        }
    }
}
