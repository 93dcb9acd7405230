/*
 * Converts each config apply outcome into telemetry through the tracker: every result yields one
 * ConfigApplied metric with the snapshot's generation, revision and hot-changed keys, a
 * ConfigDrift metric follows only when the diff lists cold changes, and rejections send one metric
 * with their cause.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/**
 * [ConfigApplyTelemetry] that tracks a [TelemetryMetric.ConfigApplied] metric for every apply
 * result, a [TelemetryMetric.ConfigDrift] metric whenever cold-classified parameters changed,
 * and a [TelemetryMetric.ConfigCandidateRejected] metric for rejected candidates.
 */
internal class MetricsConfigApplyTelemetry(
    private val tracker: MetricsTelemetryTracker
) : ConfigApplyTelemetry {

    override fun onApplyResult(source: ApplySource, result: ApplyResult, snapshot: ConfigSnapshot) {
        // Only an Applied result carries a diff; for any other result diff is null, so hotChanged
        // is sent as an empty list and no drift metric is tracked.
        val diff = (result as? ApplyResult.Applied)?.diff
        tracker.track(
            TelemetryMetric.ConfigApplied(
                source = source.wireName,
                result = result.wireName,
                generation = snapshot.generation,
                revisionVersion = snapshot.revision?.version,
                revisionHash = snapshot.revision?.hash,
                hotChanged = diff?.hotChanged ?: emptyList()
            )
        )
        // Drift is tracked after ConfigApplied and only when at least one cold parameter changed.
        val coldChanged = diff?.coldChanged.orEmpty()
        if (coldChanged.isNotEmpty()) {
            tracker.track(
                TelemetryMetric.ConfigDrift(
                    coldChanged = coldChanged,
                    generation = snapshot.generation
                )
            )
        }
    }

    override fun onCandidateRejected(source: ApplySource, cause: String) {
        tracker.track(
            TelemetryMetric.ConfigCandidateRejected(source = source.wireName, cause = cause)
        )
    }
}
