// Stand-in for Meta Audience Network's banner view (com.facebook.ads.AdView, AdSize): the members
// the CloudX Meta adapter calls. It loads from the bid payload it is given (the ad server's JSON:
// placementId, format) and logs its impression once the loaded view is attached to a window.
package com.facebook.ads

import android.content.Context
import android.widget.FrameLayout

/** The banner sizes: height in dp. */
enum class AdSize(val width: Int, val height: Int) {
    BANNER_HEIGHT_50(-1, 50),
    RECTANGLE_HEIGHT_250(-1, 250),
}

class AdView(context: Context, override val placementId: String, private val adSize: AdSize) : FrameLayout(context), Ad {
    private var listener: AdListener? = null
    private var loaded = false
    private var destroyed = false
    private var impressionLogged = false

    init {
        setOnClickListener { if (loaded && !destroyed) listener?.onAdClicked(this) }
    }

    fun buildLoadAdConfig(): LoadAdConfig.Builder<AdListener> = LoadAdConfig.Builder()

    fun loadAd(config: LoadAdConfig<AdListener>) {
        listener = config.listener
        val format = if (adSize == AdSize.RECTANGLE_HEIGHT_250) "mrec" else "banner"
        val error = AudienceNetworkAds.check(placementId, config.bid, format)
        AudienceNetworkAds.post {
            if (destroyed) return@post
            if (error != null) listener?.onError(this, error) else {
                loaded = true
                listener?.onAdLoaded(this)
                if (isAttachedToWindow) logImpression()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Being attached is enough to log here; the real SDK waits until the ad is seen.
        if (loaded) logImpression()
    }

    private fun logImpression() {
        if (impressionLogged || destroyed) return
        impressionLogged = true
        listener?.onLoggingImpression(this)
    }

    override fun destroy() {
        destroyed = true
        listener = null
    }
}
