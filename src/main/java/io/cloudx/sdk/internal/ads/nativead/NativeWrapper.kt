package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.flow.SharedFlow

/**
 * A loaded (or loading) native ad from one source — a network adapter or an external mediator —
 * as the [NativeManager] sees it.
 */
internal interface NativeWrapper : TransferableFillWrapper {
    /** Lifecycle events of this ad, in the order they happened. */
    val event: SharedFlow<NativeWrapperEvent>

    /** The partner's native ad once it has loaded, else null. */
    val loadedNativeAd: CloudXNativeAd?

    /** The bid's deadline, or null when the ad has none. */
    val deadline: BidDeadline?

    /** Uptime at which the ad loaded, in millis; 0 until then. */
    val loadedAtUptimeMs: Long

    /** True once the partner reported the ad expired. */
    val isPartnerExpired: Boolean

    /** True once the partner reported the ad closed (e.g. an AdChoices opt-out). */
    val isPartnerClosed: Boolean get() = false
}
