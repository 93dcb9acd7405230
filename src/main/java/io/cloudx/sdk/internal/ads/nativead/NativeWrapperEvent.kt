package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/**
 * Events that a [NativeWrapper] emits; each carries the ad it concerns.
 */
internal sealed class NativeWrapperEvent {
    abstract val ad: CloudXAd

    data class NativeAdLoaded(override val ad: CloudXAd) : NativeWrapperEvent()
    data class Impression(override val ad: CloudXAd) : NativeWrapperEvent()
    data class RevenuePaid(override val ad: CloudXAd) : NativeWrapperEvent()
    data class Click(override val ad: CloudXAd) : NativeWrapperEvent()
    data class Closed(override val ad: CloudXAd) : NativeWrapperEvent()
    data class Expired(override val ad: CloudXAd) : NativeWrapperEvent()
    data class Error(override val ad: CloudXAd, val error: CloudXError) : NativeWrapperEvent()
}
