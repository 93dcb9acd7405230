package io.cloudx.sdk.internal.telemetry

import org.json.JSONArray
import org.json.JSONObject

// Nested metric variants of TelemetryMetric, each passing its metric name to the base class
// and writing its own fields as JSON. The base constructor and the abstract toJson() are
// declared with the rest of the class.
internal sealed class TelemetryMetric {

    /**
     * Each Create* variant differs only in its metric name and writes a single "duration" field,
     * taken as given with no unit conversion.
     */
    data class CreateInterstitial(val duration: Long) : TelemetryMetric("method_create_interstitial") {

        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }
    }

    data class CreateRewarded(val duration: Long) : TelemetryMetric("method_create_rewarded") {

        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }

    }

    data class CreateBanner(val duration: Long) : TelemetryMetric("method_create_banner") {

        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }

    }

    data class CreateMrec(val duration: Long) : TelemetryMetric("method_create_mrec") {

        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }

    }

    data class CreateAppOpen(val duration: Long) : TelemetryMetric("method_create_app_open") {

        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }

    }

    data class CreateNative(val duration: Long) : TelemetryMetric("method_create_native") {

        override fun toJson() = JSONObject().apply {
            put("duration", duration)
        }

    }

    /**
     * Reported when a config revision is applied. [revisionVersion] and [revisionHash] are
     * optional and only written when present.
     */
    data class ConfigApplied(
        val source: String,
        val result: String,
        val generation: Int,
        val revisionVersion: Long?,
        val revisionHash: String?,
        val hotChanged: List<String>,
    ) : TelemetryMetric("config_applied") {

        override fun toJson() = JSONObject().apply {
            put("source", source)
            put("result", result)
            put("generation", generation)
            // Null fields are skipped entirely rather than written as JSON null, so the "v" key is
            // absent when no revision version is known.
            revisionVersion?.let { put("v", it) }
            revisionHash?.let { put("h", it) }
            // Wraps the list as a JSON array of names; an empty list still writes an empty array,
            // so the key is always present.
            put("hotChanged", JSONArray(hotChanged))
        }
    }

    /** Reported under the same metric name as [ConfigApplied], with result `rejected` and a [cause]. */
    data class ConfigCandidateRejected(
        val source: String,
        val cause: String,
    ) : TelemetryMetric("config_applied") {

        /**
         * Shares the "config_applied" metric name with ConfigApplied, so this fixed "rejected"
         * result is what tells the two apart; it carries no generation, revision or hotChanged
         * fields.
         */
        override fun toJson() = JSONObject().apply {
            put("source", source)
            put("result", "rejected")
            put("cause", cause)
        }
    }

    /**
     * Reported when an applied revision changed cold-only knobs. Carries only the changed
     * knob *names*, no values.
     */
    data class ConfigDrift(
        val coldChanged: List<String>,
        val generation: Int,
    ) : TelemetryMetric("config_drift") {

        override fun toJson() = JSONObject().apply {
            // Only knob names go out here, never their values, and an empty list yields an empty
            // array.
            put("coldChanged", JSONArray(coldChanged))
            put("generation", generation)
        }
    }
}
