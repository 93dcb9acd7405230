package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict

/**
 * Runs the publisher quality gate for a loaded ad and returns its verdict.
 */
internal object CXAdLoaderEvaluateAdQuality : suspend (CloudXAdQualityGate, CloudXAdQualityRequest) -> CloudXAdQualityVerdict {
    /**
     * Suspends for as long as the gate takes. The caller treats only a Blocked verdict as a
     * rejection.
     */
    override suspend fun invoke(
        gate: CloudXAdQualityGate,
        request: CloudXAdQualityRequest,
    ): CloudXAdQualityVerdict = gate.evaluate(request)
}
