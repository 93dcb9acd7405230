// Stand-in for the Mintegral SDK's native media view, as the CloudX Mintegral adapter uses it: a plain
// coloured box for the campaign's main image or video; a tap reports a video click.
package com.mbridge.msdk.nativex.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import com.mbridge.msdk.out.Campaign
import com.mbridge.msdk.out.OnMBMediaViewListener

class MBMediaView(context: Context) : FrameLayout(context) {
    private var campaign: Campaign? = null
    private var listener: OnMBMediaViewListener? = null
    private var allowFullScreen = true

    /** Width / height of the campaign's media; 0 before a campaign is set or when unknown. */
    val mediaContentAspectRatio: Float
        get() = campaign?.aspectRatio ?: 0f

    fun setNativeAd(campaign: Campaign) {
        this.campaign = campaign
        setBackgroundColor(Color.rgb(0x00, 0x89, 0x7B))
        setOnClickListener { listener?.onVideoAdClicked(campaign) }
    }

    /**
     * Never read here; the real view uses it to allow full-screen playback.
     */
    fun setIsAllowFullScreen(allow: Boolean) { allowFullScreen = allow }

    fun setOnMediaViewListener(listener: OnMBMediaViewListener?) { this.listener = listener }

    /** Releases the view (the SDK's own spelling). */
    fun destory() {
        listener = null
        campaign = null
        setOnClickListener(null)
    }
}
