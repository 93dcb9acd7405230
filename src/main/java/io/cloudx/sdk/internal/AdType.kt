package io.cloudx.sdk.internal

import io.cloudx.sdk.adapter.CloudXAdViewSize

/**
 * The name is the lowercase identifier for each format, e.g. "app_open". Being sealed, every when
 * over AdType must handle each subtype.
 */
internal sealed class AdType(val name: String) {
    /**
     * Only view-based formats carry a fixed size. Full-screen and native types have none.
     */
    sealed class AdView(val size: CloudXAdViewSize, name: String) : AdType(name) {
        data object Banner : AdView(CloudXAdViewSize.standard, name = "banner")
        data object MREC : AdView(CloudXAdViewSize.MREC, name = "mrec")
    }

    data object Interstitial : AdType(name = "interstitial")
    data object Rewarded : AdType(name = "rewarded")
    data object Native : AdType(name = "native")
    data object AppOpen : AdType(name = "app_open")
}
