package io.cloudx.sdk

/** A connector that vets each loaded ad before it is handed to the publisher. */
interface CloudXAdQualityGate {
    /** How long [evaluate] may take before the ad is let through. */
    val evaluationTimeoutMs: Long

    /**
     * If no verdict arrives within evaluationTimeoutMs, the ad is let through.
     */
    suspend fun evaluate(request: CloudXAdQualityRequest): CloudXAdQualityVerdict

    /**
     * The lifecycle hooks default to doing nothing, so a gate overrides only the ones it needs.
     */
    fun onAdDisplayed(request: CloudXAdQualityRequest) {}
    fun onAdClicked(request: CloudXAdQualityRequest) {}
    fun onAdClosed(request: CloudXAdQualityRequest) {}
    fun onAdDestroyed(request: CloudXAdQualityRequest) {}
}
