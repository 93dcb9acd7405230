package io.cloudx.sdk.internal.advertisingid

/**
 * Data class holding advertising ID information.
 */
data class AdvertisingIdData(
    val advertisingId: String,
    val isLimitAdTrackingEnabled: Boolean,
)
