package io.cloudx.sdk

import android.content.Context
import android.widget.FrameLayout

/**
 * A banner or MREC view: it loads inline ads and, unless stopped, refreshes them at the ad unit's
 * interval. Created by [CloudX.createBanner] and [CloudX.createMREC].
 */
abstract class CloudXAdView(context: Context) : FrameLayout(context), CloudXDestroyable {

    /** Placement reported with the next loads; null for none. */
    abstract var placement: String?

    /** Custom data handed on with the next loads; null for none. */
    abstract var customData: String?

    abstract fun setListener(listener: CloudXAdViewListener?)

    abstract fun setRevenueListener(listener: CloudXAdRevenueListener?)

    /** A key/value for the bid request; a null value removes the key. */
    abstract fun setExtraParameter(key: String, value: Any?)

    /** Loads one ad; only allowed while auto-refresh is stopped. */
    abstract fun load()

    /**
     * Refreshes at the ad unit's interval. Manual load is not allowed until auto-refresh is
     * stopped.
     */
    abstract fun startAutoRefresh()

    /**
     * Stopping auto-refresh makes manual load calls allowed again.
     */
    abstract fun stopAutoRefresh()
}
