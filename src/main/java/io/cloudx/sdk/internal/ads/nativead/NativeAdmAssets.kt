package io.cloudx.sdk.internal.ads.nativead

/**
 * Native renderer assets parsed from an adm string.
 *
 * All fields are nullable: a response may legitimately omit any of them.
 * [callToAction] comes from the data asset of type 12; [linkUrl] comes from
 * the native object's `link.url`.
 */
internal data class NativeAdmAssets(
    val title: String?,
    val body: String?,
    val advertiser: String?,
    val callToAction: String?,
    val starRating: Double?,
    val iconUrl: String?,
    val mainImageUrl: String?,
    val linkUrl: String?,
)
