package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.bid.BidDeadline
import kotlinx.coroutines.flow.SharedFlow

/**
 * Wrapper interface for banner ads that adds view-specific functionality.
 */
internal interface AdViewWrapper : TransferableFillWrapper {
    /**
     * Binds the already-rendered ad content owned by the wrapper to its container.
     */
    fun attachToAdViewContainer()

    /**
     * Impression events tied to this wrapper; the interface itself only exposes them and never
     * emits anything through this property.
     */
    val event: SharedFlow<AdViewWrapperEvent>

    /**
     * The device uptime at which the ad finished loading, in millis.
     */
    val loadedAtUptimeMs: Long

    /**
     * Binds the ad wrapper's rendered ad to the provided container.
     */
    fun rebindAdViewContainer(container: CXAdViewContainer)

    /**
     * Whether this ad suspends auto-refresh while it is displayed.
     */
    val suspendsRefreshWhileDisplayed: Boolean

    /**
     * The deadline for this ad's bid, or `null` if there is none.
     */
    val deadline: BidDeadline? get() = null

    /**
     * Listener invoked when the refresh suspension state changes.
     */
    fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?)

    /**
     * Called when this ad's container becomes visible.
     */
    fun onVisibleInAdViewContainer()
}
