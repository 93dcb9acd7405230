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
    fun getAdValues(): Map<String, String> = emptyMap()

    /**
     * The revenue for this ad.
     */
    fun getRevenue(): Double

    /**
     * Network placement identifier.
     */
    fun getNetworkPlacement(): String?

    /**
     * Demand network name.
     */
    fun getNetworkName(): String

    /**
     * The precision of the revenue value. Defaults to “estimated”.
     */
    fun getRevenuePrecision(): String = "estimated"

    /**
     * The CloudX ad unit identifier.
     */
    fun getAdUnitId(): String

    /**
     * Name of the mediator that served the ad.
     */
    fun getMediatorName(): String = "cloudx"

    /**
     * Mediator ad unit identifier.
     */
    fun getMediatorAdUnitId(): String? = null

    /**
     * Placement identifier.
     */
    fun getPlacement(): String?

    /**
     * The creative identifier for this ad.
     */
    fun getCreativeId(): String? = null

    /**
     * The size of the ad. Defaults to the default size of its format.
     */
    fun getAdSize(): CloudXAdSize = defaultAdSize(getAdFormat())

    /**
     * Native ad instance providing metadata and assets.
     */
    fun getNativeAd(): CloudXNativeAd? = null

    /**
     * High-level ad format.
     */
    fun getAdFormat(): CloudXAdFormat
}
