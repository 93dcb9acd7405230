package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

// Telemetry metrics describing mediator compatibility, discovery, initialisation and arbitration,
// each producing its own JSON form.
internal sealed class TelemetryMetric(val eventName: String) {

    internal data class MethodArbiter(
        val duration: Long
    ) : TelemetryMetric(eventName = "method_arbiter") {
        /**
         * Duration is written as a raw Long with no unit conversion, so its unit is whatever the
         * caller measured.
         */
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
        }
    }

    internal data class MediatorInitAll(
        val duration: Long,
        val mediatorCount: Int,
    ) : TelemetryMetric(eventName = "mediator_init_all") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("duration", duration)
            put("mediatorCount", mediatorCount)
        }
    }

    /**
     * Mediator fields default to null because init can fail before the mediator's version
     * information is read.
     */
    internal data class MediatorInit(
        val mediatorName: String,
        val duration: Long,
        val error: TelemetryError? = null,
        val mediatorVersion: String? = null,
        val mediatorSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val mediatorApiVersion: Int? = null,
    ) : TelemetryMetric(eventName = "network_call_mediator_init") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("mediatorName", mediatorName)
            put("duration", duration)
            // Optional fields are left out of the JSON entirely when null rather than written as
            // JSON null, so consumers must treat a missing key as "unknown".
            error?.let { put("error", it.toJson()) }
            mediatorVersion?.let { put("mediatorVersion", it) }
            mediatorSdkVersion?.let { put("mediatorSdkVersion", it) }
            minimumSdkVersion?.let { put("minimumSdkVersion", it) }
            mediatorApiVersion?.let { put("mediatorApiVersion", it) }
        }
    }

    internal data class MediatorDiscoveryFailure(
        val className: String,
        val error: TelemetryError,
    ) : TelemetryMetric(eventName = "mediator_discovery_failure") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("className", className)
            // The error is always present here, unlike MediatorInit, where it is attached only on
            // failure.
            put("error", error.toJson())
        }
    }

    internal data class MediatorCompatibilityFailure(
        val mediatorName: String,
        val error: TelemetryError,
        val mediatorVersion: String? = null,
        val mediatorSdkVersion: String? = null,
        val minimumSdkVersion: String? = null,
        val mediatorApiVersion: Int? = null,
    ) : TelemetryMetric(eventName = "mediator_compatibility_failure") {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("mediatorName", mediatorName)
            put("error", error.toJson())
            mediatorVersion?.let { put("mediatorVersion", it) }
            mediatorSdkVersion?.let { put("mediatorSdkVersion", it) }
            minimumSdkVersion?.let { put("minimumSdkVersion", it) }
            mediatorApiVersion?.let { put("mediatorApiVersion", it) }
        }
    }

    /**
     * Each subclass builds a fresh JSONObject per call; the event name is not included in it and
     * travels separately through eventName.
     */
    abstract fun toJson(): JSONObject
}
