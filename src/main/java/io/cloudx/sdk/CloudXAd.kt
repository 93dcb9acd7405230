package io.cloudx.sdk

/**
 * Describes a served ad. Only revenue, network name and placement, ad unit, placement and format
 * must be implemented; other getters have defaults, and getAdSize follows whatever getAdFormat
 * returns unless overridden, so a format change also changes the default size.
 */
interface CloudXAd {
    /**
     * Arbitrary key/value pairs describing the ad. May be empty.
     */
    val adValues: Map<String, String> get() = emptyMap()

    /**
     * The revenue for this ad.
     */
    val revenue: Double

    /**
     * Network placement identifier.
     */
    val networkPlacement: String?

    /**
     * Demand network name.
     */
    val networkName: String

    /**
     * The precision of the revenue value. Defaults to “estimated”.
     */
    val revenuePrecision: String get() = "estimated"

    /**
     * The CloudX ad unit identifier.
     */
    val adUnitId: String

    /**
     * Name of the mediator that served the ad.
     */
    val mediatorName: String get() = "cloudx"

    /**
     * Mediator ad unit identifier.
     */
    val mediatorAdUnitId: String? get() = null

    /**
     * Placement identifier.
     */
    val placement: String?

    /**
     * The creative identifier for this ad.
     */
    val creativeId: String? get() = null

    /**
     * The size of the ad. Defaults to the default size of its format.
     */
    val adSize: CloudXAdSize get() = defaultAdSize(adFormat)

    /**
     * Native ad instance providing metadata and assets.
     */
    val nativeAd: CloudXNativeAd? get() = null

    /**
     * High-level ad format.
     */
    val adFormat: CloudXAdFormat
}
