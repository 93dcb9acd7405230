package io.cloudx.sdk.internal.renderer

import android.app.Activity

/**
 * A fullscreen creative owned by a renderer (MRAID or VAST): loads, shows in an activity and
 * reports its lifecycle through [listener].
 */
interface FullscreenAd {
    val listener: Listener

    fun load()

    fun show(activity: Activity)

    fun destroy()

    /**
     * Callbacks for one ad. Load and show each report their own error.
     */
    interface Listener {
        fun onLoad()
        fun onLoadError()
        fun onShow()
        fun onShowError()
        fun onImpression()
        fun onClick()
        fun onComplete()
        fun onHide()
    }
}
