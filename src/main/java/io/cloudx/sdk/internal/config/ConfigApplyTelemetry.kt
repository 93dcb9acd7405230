package io.cloudx.sdk.internal.config

/**
 * Sink for config apply outcomes. The default [None] is a no-op for callers that do
 * not care to observe apply outcomes.
 */
internal interface ConfigApplyTelemetry {
    /** Called with the [result] of one apply attempt of [snapshot] from [source]. */
    fun onApplyResult(source: ApplySource, result: ApplyResult, snapshot: ConfigSnapshot)

    /** Called when a config candidate from [source] is rejected for [cause]. No-op by default. */
    fun onCandidateRejected(source: ApplySource, cause: String) {}

    /** No-op telemetry sink, for callers that do not care to observe apply outcomes. */
    object None : ConfigApplyTelemetry {
        /**
         * Only this member needs an override; onCandidateRejected already defaults to a no-op.
         */
        override fun onApplyResult(source: ApplySource, result: ApplyResult, snapshot: ConfigSnapshot) = Unit
    }
}
