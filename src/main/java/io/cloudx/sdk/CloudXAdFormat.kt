package io.cloudx.sdk

/** The ad formats the SDK serves. */
enum class CloudXAdFormat {
    /**
     * defaultAdSize gives real sizes only to BANNER and MREC. Every other format gets 0 by 0.
     */
    BANNER,
    MREC,
    INTERSTITIAL,
    REWARDED,
    APP_OPEN,
    NATIVE,
}
