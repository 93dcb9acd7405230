package io.cloudx.sdk

/** An ad-quality gate's decision on a loaded ad. */
sealed class CloudXAdQualityVerdict {
    /**
     * Allowed carries no data, so one shared object serves as the verdict for every ad.
     */
    object Allowed : CloudXAdQualityVerdict()
    data class Blocked(val reason: String) : CloudXAdQualityVerdict()
}
